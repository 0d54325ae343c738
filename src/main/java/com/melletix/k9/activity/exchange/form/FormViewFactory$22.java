package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$22 implements AdapterView.OnItemSelectedListener
{
    final FormFieldRecurrence recurrence;
    
    FormViewFactory$22(final FormFieldRecurrence recurrence) {
        this.recurrence = recurrence;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Day of month is one-based, while spinner positions start at zero. For example, position
        // 0 gives day 1.
        this.recurrence.getRecurrence().setDayOfMonth(1 + position);
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
