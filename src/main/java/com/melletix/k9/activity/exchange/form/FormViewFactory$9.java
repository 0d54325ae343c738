/*
 * Click listener that opens a time picker seeded with the shared Time's hour and minute and the
 * activity's 24-hour setting. Its FormViewFactory$9$1 callback writes the chosen time into that
 * Time, the TextView and the event's endMillis.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

final class FormViewFactory$9
  implements View.OnClickListener
{
  final Fragment fragment;
  final Time time;
  final TextView textView;
  final FormField formField;

  FormViewFactory$9(Fragment fragment, Time time, TextView textView, FormField formField)
  {
    this.fragment = fragment;
    this.time = time;
    this.textView = textView;
    this.formField = formField;
  }
  
  public void onClick(View v)
  {
    // The fragment must be attached, because getActivity() is used for the dialog context and the
    // clock format.
    new TimePickerDialog(this.fragment.getActivity(), new FormViewFactory$9$1(this), this.time.hour, this.time.minute, DateFormat.is24HourFormat(this.fragment.getActivity())).show();
  }
}
