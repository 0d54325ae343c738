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

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(flag)
        {
            startView.setVisibility(8);
            endView.setVisibility(8);
        } else
        {
            startView.setVisibility(0);
            endView.setVisibility(0);
        }
        field.getEvent().allDay = flag;
    }

    final TextView startView;
    final TextView endView;
    final FormField field;

    FormViewFactory$5(TextView textview, TextView textview1, FormField formfield)
    {
        startView = textview;
        endView = textview1;
        field = formfield;
    }
}
