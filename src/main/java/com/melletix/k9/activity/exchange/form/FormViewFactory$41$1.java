/*
 * Receives the reminder hour and minute from the time dialog and stores them in the shared Time.
 * It then updates the time label, the task's reminder time and the form field.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Date;

class FormViewFactory$41$1
    implements TimePickerDialog.OnTimeSetListener
{

    public void onTimeSet(TimePicker timePicker, int hour, int minute)
    {
        // The day part of the reminder comes from whatever date the Time already holds.
        parent.time.hour = hour;
        parent.time.minute = minute;
        parent.textView.setText(FormViewFactory.formatTime(parent.time.toMillis(true), parent.fragment.getActivity()));
        parent.task.setReminderTime(new Date(parent.time.toMillis(true)));
        parent.formField.setTask(parent.task);
    }

    final FormViewFactory$41 parent;

    FormViewFactory$41$1(FormViewFactory$41 listener)
    {
        parent = listener;
    }
}
