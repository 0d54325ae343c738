/*
 * Negative-button handler that only dismisses the dialog. The form field is left unchanged, but
 * onDismiss still runs the stored handler.
 */
package com.melletix.k9.activity.exchange.form;

import android.content.DialogInterface;

class MultichoiceDialog$1
  implements DialogInterface.OnClickListener
{
  final MultichoiceDialog dialog;

  MultichoiceDialog$1(MultichoiceDialog dialog)
  {
    this.dialog = dialog;
  }
  
  public void onClick(DialogInterface dialogInterface, int which)
  {
    this.dialog.dismiss();
  }
}
