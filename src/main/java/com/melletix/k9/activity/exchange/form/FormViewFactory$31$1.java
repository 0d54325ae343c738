package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FormViewFactory$31$1 implements DatePickerDialog.OnDateSetListener
{
    final FormViewFactory$31 parent;
    
    FormViewFactory$31$1(final FormViewFactory$31 parent) {
        this.parent = parent;
    }
    
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int monthDay) {
        this.parent.time.year = year;
        this.parent.time.month = month;
        this.parent.time.monthDay = monthDay;
        // The label and the until date are both taken from the same updated Time, so they stay in
        // step.
        this.parent.tvLabel.setText(FormViewFactory.formatDate(this.parent.time.toMillis(true)));
        this.parent.recurrence.getRecurrence().setUntil(new Date(this.parent.time.toMillis(true)));
    }
}
