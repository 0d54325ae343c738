package com.melletix.k9.activity.exchange.form;

import android.view.View;

/**
 * Records this field as last focused on any focus change, since hasFocus is ignored.
 */
final class FormViewFactory$4
    implements android.view.View.OnFocusChangeListener
{

    public void onFocusChange(View view, boolean hasFocus)
    {
        form.setLastFocused(field);
    }

    final Form form;
    final FormField field;

    FormViewFactory$4(Form form, FormField field)
    {
        this.form = form;
        this.field = field;
    }
}
