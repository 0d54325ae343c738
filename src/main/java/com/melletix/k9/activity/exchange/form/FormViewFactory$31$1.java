package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FormViewFactory$31$1 implements DatePickerDialog.OnDateSetListener
{
    final FormViewFactory$31 this$0;
    
    FormViewFactory$31$1(final FormViewFactory$31 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onDateSet(final DatePicker datePicker, final int year, final int month, final int monthDay) {
        this.this$0.val$time.year = year;
        this.this$0.val$time.month = month;
        this.this$0.val$time.monthDay = monthDay;
        // The label and the until date are both taken from the same updated Time, so they stay in
        // step.
        this.this$0.val$tvLabel.setText(FormViewFactory.formatDate(this.this$0.val$time.toMillis(true)));
        this.this$0.val$recurrence.getRecurrence().setUntil(new Date(this.this$0.val$time.toMillis(true)));
    }
}
