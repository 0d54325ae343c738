/*
 * Receives the date chosen in the picker that FormViewFactory$8 opens. It writes year, month and
 * day into that listener's shared Time, shows the date through formatDate, and stores the same
 * instant as the field event's endMillis.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class FormViewFactory$8$1
  implements DatePickerDialog.OnDateSetListener
{
  final FormViewFactory$8 clickListener;

  FormViewFactory$8$1(FormViewFactory$8 clickListener)
  {
    this.clickListener = clickListener;
  }
  
  public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
  {
    this.clickListener.time.year = year;
    // Month is zero-based in both DatePicker and Time, so it is copied without adjustment.
    this.clickListener.time.month = month;
    this.clickListener.time.monthDay = monthDay;
    this.clickListener.textView.setText(FormViewFactory.formatDate(this.clickListener.time.toMillis(true)));
    this.clickListener.formField.getEvent().endMillis = this.clickListener.time.toMillis(true);
  }
}
