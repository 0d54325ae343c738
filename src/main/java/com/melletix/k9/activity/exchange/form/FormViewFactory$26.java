package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$26 implements AdapterView.OnItemSelectedListener
{
    final FormFieldRecurrence recurrence;
    
    FormViewFactory$26(final FormFieldRecurrence recurrence) {
        this.recurrence = recurrence;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Month of year is one-based, while spinner positions start at zero. For example, position
        // 0 gives month 1.
        this.recurrence.getRecurrence().setMonthOfYear(1 + position);
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
