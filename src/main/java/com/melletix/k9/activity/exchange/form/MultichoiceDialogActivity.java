/*
 * Activity shown as a dialog for choosing several answers of a multi-choice form field. The field
 * comes from saved state first and the launching intent second. Its answers fill a multiple-choice
 * list with the current selection pre-checked. The OK and cancel listeners return the result. The
 * field is saved on rotation; the list's checked rows are not saved here.
 */
package com.melletix.k9.activity.exchange.form;

import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

public class MultichoiceDialogActivity
  extends MESherlockFragmentActivity
{
  FormFieldMultichoice formField;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    activityHelper.setDialogMode(true);
    if (savedInstanceState != null) {
      this.formField = ((FormFieldMultichoice)savedInstanceState.getSerializable("formfield"));
    }
    Bundle extras = getIntent().getExtras();
    if ((this.formField == null) && (extras != null)) {
      this.formField = ((FormFieldMultichoice)extras.getSerializable("formfield"));
    }
    // setFinishOnTouchOutside exists only from Honeycomb on. Here it keeps outside touches from
    // closing the dialog without a result.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setFinishOnTouchOutside(false);
    }
    super.onCreate(savedInstanceState);
    requestWindowFeature(1L);
    setContentView(R.layout.exchange_form_multichoice);
    // formField must be non-null by now, from either saved state or the intent.
    ArrayList answers = this.formField.getAnswers();
    ListView listView = (ListView)findViewById(R.id.exchange_form_multichoice_list_view);
    listView.setAdapter(new ArrayAdapter(this, R.layout.exchange_form_multichoice_item, answers));
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    TextView titleView = (TextView)findViewById(R.id.alterTitle);
    // Extras must be present here even when the field came from saved state. An optional "title"
    // extra holds a string resource ID.
    if (extras.containsKey("title")) {
      titleView.setText(extras.getInt("title"));
    } else {
      titleView.setText(R.string.exchange_choose_categories_dialog_title);
    }
    // Each selected position must be a valid row index in the answers list.
    for (Integer position : this.formField.getSelectedAnswers()) {
      listView.setItemChecked(position, true);
    }
    ((Button)findViewById(R.id.ok_button)).setOnClickListener(new MultichoiceDialogActivity$1(this, listView));
    ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new MultichoiceDialogActivity$2(this));
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    outState.putSerializable("formfield", this.formField);
    super.onSaveInstanceState(outState);
  }
}
