package com.melletix.k9.activity.exchange.form;

import android.view.View;

/**
 * Records which text field last held focus on the shared form whenever focus changes.
 */
final class FormViewFactory$1 implements View.OnFocusChangeListener
{
    final Form form;
    final FormField textField;
    
    FormViewFactory$1(final Form form, final FormField textField) {
        this.form = form;
        this.textField = textField;
    }
    
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // hasFocus is ignored, so losing focus also marks this field as last focused.
        this.form.setLastFocused(this.textField);
    }
}
