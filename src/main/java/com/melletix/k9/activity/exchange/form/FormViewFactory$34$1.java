/*
 * Receives the day picked in the completion-date dialog and writes it into the shared Time. It
 * then updates the label, the task's completion date and the form field.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FormViewFactory$34$1
    implements DatePickerDialog.OnDateSetListener
{

    public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
    {
        // Hour and minute in the Time are left as they were, so only the calendar day changes.
        parent.time.year = year;
        parent.time.month = month;
        parent.time.monthDay = monthDay;
        parent.textView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
        parent.task.setDateCompleted(new Date(parent.time.toMillis(true)));
        parent.formField.setTask(parent.task);
    }

    final FormViewFactory$34 parent;

    FormViewFactory$34$1(FormViewFactory$34 listener)
    {
        parent = listener;
    }
}
