package com.melletix.k9.activity.exchange.form;

import android.view.View;

/**
 * Records which text field last held focus on the shared form whenever focus changes.
 */
final class FormViewFactory$1 implements View.OnFocusChangeListener
{
    final Form val$form;
    final FormField val$textField;
    
    FormViewFactory$1(final Form val$form, final FormField val$textField) {
        this.val$form = val$form;
        this.val$textField = val$textField;
    }
    
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // hasFocus is ignored, so losing focus also marks this field as last focused.
        this.val$form.setLastFocused(this.val$textField);
    }
}
