/*
 * Click listener that opens a date picker seeded from the shared Time. Its FormViewFactory$8$1
 * callback writes the chosen date back into that Time, the TextView and the form field's event.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

final class FormViewFactory$8
  implements View.OnClickListener
{
  final Fragment fragment;
  final Time time;
  final TextView textView;
  final FormField formField;

  FormViewFactory$8(Fragment fragment, Time time, TextView textView, FormField formField)
  {
    this.fragment = fragment;
    this.time = time;
    this.textView = textView;
    this.formField = formField;
  }
  
  public void onClick(View v)
  {
    // The callback changes this same Time, so the next click opens the picker on the last chosen
    // date.
    new DatePickerDialog(this.fragment.getActivity(), new FormViewFactory$8$1(this), this.time.year, this.time.month, this.time.monthDay).show();
  }
}
