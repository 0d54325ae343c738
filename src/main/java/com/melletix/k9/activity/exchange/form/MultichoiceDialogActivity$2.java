package com.melletix.k9.activity.exchange.form;

import android.view.View;

class MultichoiceDialogActivity$2
  implements View.OnClickListener
{
  final MultichoiceDialogActivity activity;

  MultichoiceDialogActivity$2(MultichoiceDialogActivity paramMultichoiceDialogActivity)
  {
    this.activity = paramMultichoiceDialogActivity;
  }
  
  /**
   * Cancel returns no intent, so the caller's field stays unchanged.
   */
  public void onClick(View paramView)
  {
    // RESULT_CANCELED
    this.activity.setResult(0);
    this.activity.finish();
  }
}
