/*
 * Cancel-button handler that finishes the activity with RESULT_CANCELED and no data, so no form
 * field is returned.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.Activity;
import android.view.View;

class MultichoiceDialogActivity$2
  implements View.OnClickListener
{
  final MultichoiceDialogActivity activity;

  MultichoiceDialogActivity$2(MultichoiceDialogActivity activity)
  {
    this.activity = activity;
  }
  
  public void onClick(View v)
  {
    // RESULT_CANCELED
    this.activity.setResult(Activity.RESULT_CANCELED);
    this.activity.finish();
  }
}
