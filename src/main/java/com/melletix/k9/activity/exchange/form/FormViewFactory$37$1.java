/*
 * Applies a start date picked in the dialog to the shared Time, label, task and form field. When
 * linking is on, it also pulls the due date forward to match.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Date;

class FormViewFactory$37$1
    implements DatePickerDialog.OnDateSetListener
{

    public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
    {
        parent.time.year = year;
        parent.time.month = month;
        parent.time.monthDay = monthDay;
        parent.startDateView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
        parent.task.setStartDate(new Date(parent.time.toMillis(true)));
        parent.formField.setTask(parent.task);
        // Due follows start only if the link checkbox is ticked and the due date is missing or
        // earlier than the new start. For example, setting start to the 10th with due on the 5th
        // moves due to the 10th, while due on the 12th stays.
        if(parent.linkCheckBox.isChecked() && (parent.task.getStartDate() != null && parent.task.getDueDate() != null && parent.task.getStartDate().getTime() > parent.task.getDueDate().getTime() || parent.task.getDueDate() == null))
        {
            parent.dueDateView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
            parent.task.setDueDate(parent.task.getStartDate());
            parent.formField.setTask(parent.task);
        }
    }

    final FormViewFactory$37 parent;

    FormViewFactory$37$1(FormViewFactory$37 listener)
    {
        parent = listener;
    }
}
