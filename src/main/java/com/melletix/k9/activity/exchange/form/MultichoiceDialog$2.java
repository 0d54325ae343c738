/*
 * Confirm-button handler. It copies the flag array shared with the toggle listener into the form
 * field as its selected answers, then dismisses, which runs the dialog's handler.
 */
package com.melletix.k9.activity.exchange.form;

import android.content.DialogInterface;

class MultichoiceDialog$2
  implements DialogInterface.OnClickListener
{
  final MultichoiceDialog dialog;
  final boolean[] checkedItems;

  MultichoiceDialog$2(MultichoiceDialog dialog, boolean[] checkedItems)
  {
    this.dialog = dialog;
    this.checkedItems = checkedItems;
  }
  
  public void onClick(DialogInterface dialogInterface, int which)
  {
    // The flags must be stored before dismiss, so the handler sees the new selection.
    this.dialog.formField.setSelectedAnswers(this.checkedItems);
    this.dialog.dismiss();
  }
}
