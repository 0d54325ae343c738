package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$3 implements AdapterView.OnItemSelectedListener
{
    final FormField combobox;
    
    FormViewFactory$3(final FormField combobox) {
        this.combobox = combobox;
    }
    
    /**
     * The field must be a FormFieldTextCombobox, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int selectedIndex, final long id) {
        ((FormFieldTextCombobox)this.combobox).setSelectedIndex(selectedIndex);
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
