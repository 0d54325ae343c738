package com.melletix.k9.activity.exchange.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class FormViewFactory$30 implements TextWatcher
{
    final FormFieldRecurrence recurrence;
    final EditText text;
    
    FormViewFactory$30(final EditText text, final FormFieldRecurrence recurrence) {
        this.text = text;
        this.recurrence = recurrence;
    }
    
    @Override
    public void afterTextChanged(final Editable editable) {
        try {
            if (editable.toString().length() > 0) {
                final int intValue = Integer.valueOf(editable.toString());
                if (intValue > 999) {
                    // Replacing the text re-enters this watcher with "999". Values above 999 are
                    // shown as 999.
                    this.text.setText("999");
                    return;
                }
                this.recurrence.getRecurrence().setOccurrences(intValue);
            }
        }
        catch (Exception e) {
            this.recurrence.getRecurrence().setOccurrences(1);
        }
    }
    
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }
    
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
