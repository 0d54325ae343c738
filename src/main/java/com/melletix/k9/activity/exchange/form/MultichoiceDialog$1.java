package com.melletix.k9.activity.exchange.form;

import android.content.DialogInterface;

class MultichoiceDialog$1
  implements DialogInterface.OnClickListener
{
  final MultichoiceDialog dialog;

  MultichoiceDialog$1(MultichoiceDialog paramMultichoiceDialog)
  {
    this.dialog = paramMultichoiceDialog;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Dismisses without storing any selection; the dismiss handler still runs.
    this.dialog.dismiss();
  }
}
