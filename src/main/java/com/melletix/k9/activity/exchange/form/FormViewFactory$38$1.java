/*
 * Applies a due date picked in the dialog to the shared Time, label, task and form field. It
 * enables the recurrence spinner that unchecking the due date disables, and when linking is on it
 * pulls the start date back to match.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.util.Date;

import pl.meldetro.securemail.R;

class FormViewFactory$38$1
    implements DatePickerDialog.OnDateSetListener
{

    public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
    {
        parent.time.year = year;
        parent.time.month = month;
        parent.time.monthDay = monthDay;
        parent.dueDateView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
        parent.task.setDueDate(new Date(parent.time.toMillis(true)));
        parent.formField.setTask(parent.task);
        ((Spinner)parent.fragment.getActivity().findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setEnabled(true);
        // Start follows due when linking is on and the start date is missing or later than the new
        // due date. For example, setting due to the 3rd with start on the 7th moves start to the
        // 3rd.
        if(parent.linkCheckBox.isChecked() && (parent.task.getStartDate() != null && parent.task.getDueDate() != null && parent.task.getStartDate().getTime() > parent.task.getDueDate().getTime() || parent.task.getStartDate() == null))
        {
            parent.startDateView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
            parent.task.setStartDate(parent.task.getDueDate());
            parent.formField.setTask(parent.task);
        }
    }

    final FormViewFactory$38 parent;

    FormViewFactory$38$1(FormViewFactory$38 listener)
    {
        parent = listener;
    }
}
