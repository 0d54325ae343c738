/*
 * Applies an hour and minute picked for the event start to the shared Time, the time label and the
 * event's startMillis.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

class FormViewFactory$7$1
    implements TimePickerDialog.OnTimeSetListener
{

    public void onTimeSet(TimePicker timePicker, int hour, int minute)
    {
        parent.time.hour = hour;
        parent.time.minute = minute;
        parent.textView.setText(FormViewFactory.formatTime(parent.time.toMillis(true), parent.fragment.getActivity()));
        // Only the start changes here; the end is not compared or moved, unlike after a start date
        // pick.
        parent.formField.getEvent().startMillis = parent.time.toMillis(true);
    }

    final FormViewFactory$7 parent;

    FormViewFactory$7$1(FormViewFactory$7 listener)
    {
        parent = listener;
    }
}
