package com.melletix.k9.activity.exchange.form;

import android.content.DialogInterface;

class MultichoiceDialog$2
  implements DialogInterface.OnClickListener
{
  final MultichoiceDialog dialog;
  final boolean[] checkedItems;

  MultichoiceDialog$2(MultichoiceDialog paramMultichoiceDialog, boolean[] paramCheckedItems)
  {
    this.dialog = paramMultichoiceDialog;
    this.checkedItems = paramCheckedItems;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Stores the flags before dismissing, so the dismiss handler sees the updated selection.
    this.dialog.formField.setSelectedAnswers(this.checkedItems);
    this.dialog.dismiss();
  }
}
