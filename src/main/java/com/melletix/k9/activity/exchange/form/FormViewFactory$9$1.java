/*
 * Receives the time chosen in the picker that FormViewFactory$9 opens. It sets hour and minute on
 * the shared Time, shows the result through formatTime using the fragment's activity, and stores
 * the instant as the field event's endMillis.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class FormViewFactory$9$1
  implements TimePickerDialog.OnTimeSetListener
{
  final FormViewFactory$9 clickListener;

  FormViewFactory$9$1(FormViewFactory$9 clickListener)
  {
    this.clickListener = clickListener;
  }
  
  public void onTimeSet(TimePicker timePicker, int hour, int minute)
  {
    this.clickListener.time.hour = hour;
    this.clickListener.time.minute = minute;
    this.clickListener.textView.setText(FormViewFactory.formatTime(this.clickListener.time.toMillis(true), this.clickListener.fragment.getActivity()));
    // The date part of the Time is kept, so only the time of day in endMillis changes.
    this.clickListener.formField.getEvent().endMillis = this.clickListener.time.toMillis(true);
  }
}
