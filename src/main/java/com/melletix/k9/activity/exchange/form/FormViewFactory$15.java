package com.melletix.k9.activity.exchange.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class FormViewFactory$15 implements TextWatcher
{
    final FormFieldRecurrence val$recurrence;
    final EditText val$text;
    
    FormViewFactory$15(final EditText val$text, final FormFieldRecurrence val$recurrence) {
        this.val$text = val$text;
        this.val$recurrence = val$recurrence;
    }
    
    @Override
    public void afterTextChanged(final Editable editable) {
        try {
            if (editable.toString().length() > 0) {
                final int intValue = Integer.valueOf(editable.toString());
                if (intValue > 999) {
                    // Replacing the text re-enters this watcher with "999". Values above 999 are
                    // shown as 999.
                    this.val$text.setText("999");
                    return;
                }
                this.val$recurrence.getRecurrence().setInterval(intValue);
            }
        }
        catch (Exception e) {
            this.val$recurrence.getRecurrence().setInterval(1);
        }
    }
    
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }
    
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }
}
