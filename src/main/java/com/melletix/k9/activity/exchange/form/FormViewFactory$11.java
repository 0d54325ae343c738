package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$11 implements AdapterView.OnItemSelectedListener
{
    final FormFieldAttendees attendeesField;
    
    FormViewFactory$11(final FormFieldAttendees attendeesField) {
        this.attendeesField = attendeesField;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int selectedIndex, final long id) {
        // Stores the role position that the add button later turns into an attendee type.
        this.attendeesField.setSelectedIndex(selectedIndex);
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
