/*
 * OK-button handler for the multi-choice activity. It turns the list's checked positions into one
 * flag per row, stores them as the field's selected answers, and returns the field as the
 * "formfield" extra with RESULT_OK before finishing.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

class MultichoiceDialogActivity$1
  implements View.OnClickListener
{
  final MultichoiceDialogActivity activity;
  final ListView listView;

  MultichoiceDialogActivity$1(MultichoiceDialogActivity activity, ListView listView)
  {
    this.activity = activity;
    this.listView = listView;
  }
  
  public void onClick(View v)
  {
    boolean[] checkedItems = new boolean[this.listView.getCount()];
    SparseBooleanArray checkedPositions = this.listView.getCheckedItemPositions();
    for (int i = 0; i < checkedItems.length; i++) {
      // SparseBooleanArray.get returns false for positions never checked, so untouched rows become
      // false.
      checkedItems[i] = checkedPositions.get(i);
    }
    this.activity.formField.setSelectedAnswers(checkedItems);
    Intent intent = new Intent();
    intent.putExtra("formfield", this.activity.formField);
    this.activity.setResult(Activity.RESULT_OK, intent);
    this.activity.finish();
  }
}
