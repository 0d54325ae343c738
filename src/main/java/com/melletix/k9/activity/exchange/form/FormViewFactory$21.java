package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$21 implements AdapterView.OnItemSelectedListener
{
    final FormFieldRecurrence recurrence;
    
    FormViewFactory$21(final FormFieldRecurrence recurrence) {
        this.recurrence = recurrence;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Spinner position is converted to the day mask that the recurrence stores.
        this.recurrence.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(position));
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
