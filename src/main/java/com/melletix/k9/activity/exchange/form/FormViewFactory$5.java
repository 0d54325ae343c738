package com.melletix.k9.activity.exchange.form;

import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * All-day switch. It hides the start and end time views (GONE) while checked and shows them
 * otherwise. Only the event's allDay flag changes, not its millis.
 */
final class FormViewFactory$5
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
        {
            startView.setVisibility(8);
            endView.setVisibility(8);
        } else
        {
            startView.setVisibility(0);
            endView.setVisibility(0);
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
