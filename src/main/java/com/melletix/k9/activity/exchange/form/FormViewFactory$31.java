package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

final class FormViewFactory$31 implements View.OnClickListener
{
    final FormFieldRecurrence recurrence;
    final Fragment fragment;
    final Time time;
    final TextView tvLabel;
    
    FormViewFactory$31(final Fragment fragment, final Time time, final TextView tvLabel, final FormFieldRecurrence recurrence) {
        this.fragment = fragment;
        this.time = time;
        this.tvLabel = tvLabel;
        this.recurrence = recurrence;
    }
    
    @Override
    public void onClick(final View view) {
        // The picker opens on the date currently held in time.
        new DatePickerDialog(this.fragment.getActivity(), new FormViewFactory$31$1(this), this.time.year, this.time.month, this.time.monthDay).show();
    }
}
