/*
 * Receives the reminder day from the date dialog and stores it in the shared Time. It then updates
 * the date label, the task's reminder time and the form field.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FormViewFactory$40$1
    implements DatePickerDialog.OnDateSetListener
{

    public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
    {
        // Only year, month and day change; the hour and minute already in the Time carry into the
        // reminder.
        parent.time.year = year;
        parent.time.month = month;
        parent.time.monthDay = monthDay;
        parent.textView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
        parent.task.setReminderTime(new Date(parent.time.toMillis(true)));
        parent.formField.setTask(parent.task);
    }

    final FormViewFactory$40 parent;

    FormViewFactory$40$1(FormViewFactory$40 listener)
    {
        parent = listener;
    }
}
