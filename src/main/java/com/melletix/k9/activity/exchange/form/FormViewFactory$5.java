/*
 * Handles the all-day checkbox. Checking it hides the two views and marks the event all-day;
 * unchecking shows them again and clears the flag.
 */
package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

final class FormViewFactory$5
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // GONE removes the views from the layout. The allDay flag is written directly on the event
        // returned by getEvent.
        if(isChecked)
        {
            startView.setVisibility(View.GONE);
            endView.setVisibility(View.GONE);
        } else
        {
            startView.setVisibility(View.VISIBLE);
            endView.setVisibility(View.VISIBLE);
        }
        field.getEvent().allDay = isChecked;
    }

    final TextView startView;
    final TextView endView;
    final FormField field;

    FormViewFactory$5(TextView startView, TextView endView, FormField field)
    {
        this.startView = startView;
        this.endView = endView;
        this.field = field;
    }
}
