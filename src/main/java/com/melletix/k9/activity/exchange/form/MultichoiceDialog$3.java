/*
 * Toggle listener that records each item's check change in the flag array it shares with the
 * confirm handler. The form field stays unchanged until confirm.
 */
package com.melletix.k9.activity.exchange.form;

import android.content.DialogInterface;

class MultichoiceDialog$3
  implements DialogInterface.OnMultiChoiceClickListener
{
  final MultichoiceDialog dialog;
  final boolean[] checkedItems;

  MultichoiceDialog$3(MultichoiceDialog dialog, boolean[] checkedItems)
  {
    this.dialog = dialog;
    this.checkedItems = checkedItems;
  }
  
  public void onClick(DialogInterface dialogInterface, int position, boolean isChecked)
  {
    // The position indexes the answers array given to the dialog, so it matches the flag's index.
    this.checkedItems[position] = isChecked;
  }
}
