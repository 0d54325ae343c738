package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

final class FormViewFactory$31 implements View.OnClickListener
{
    final FormFieldRecurrence val$recurrence;
    final Fragment val$fragment;
    final Time val$time;
    final TextView val$tvLabel;
    
    FormViewFactory$31(final Fragment val$fragment, final Time val$time, final TextView val$tvLabel, final FormFieldRecurrence val$recurrence) {
        this.val$fragment = val$fragment;
        this.val$time = val$time;
        this.val$tvLabel = val$tvLabel;
        this.val$recurrence = val$recurrence;
    }
    
    @Override
    public void onClick(final View view) {
        // The picker opens on the date currently held in val$time.
        new DatePickerDialog(this.val$fragment.getActivity(), new FormViewFactory$31$1(this), this.val$time.year, this.val$time.month, this.val$time.monthDay).show();
    }
}
