/*
 * Handles the due-date checkbox the same way as the start-date one: enable and fill, or disable
 * and clear, then refresh the label and form field. Clearing the due date also disables the
 * recurrence spinner and resets it to its first entry. Picking a due date in the due-date dialog
 * enables it again.
 */
package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletix.k9.K9;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

import pl.meldetro.securemail.R;

final class FormViewFactory$36
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        textView.setEnabled(isChecked);
        Date date;
        // Keeps an existing due date, else falls back to the dueDate passed to the constructor.
        if(isChecked)
            date = task.getDueDate() == null ? dueDate : task.getDueDate();
        else
            date = null;
        task.setDueDate(date);
        textView.setText(task.getDueDate() == null ? (new StringBuilder()).append("(").append(K9.app.getString(R.string.exchange_tasks_no_date_tab_title)).append(")").toString() : FormViewFactory.formatDate(task.getDueDate().getTime()));
        formField.setTask(task);
        if(!isChecked)
        {
            // The spinner is looked up in the fragment's activity on each uncheck rather than held
            // as a field.
            Spinner spinner = (Spinner)fragment.getActivity().findViewById(R.id.exchange_calendar_form_recurrence_type_value);
            spinner.setEnabled(false);
            spinner.setSelection(0);
        }
    }

    final TextView textView;
    final Task task;
    final Date dueDate;
    final FormFieldTaskDate formField;
    final Fragment fragment;

    FormViewFactory$36(TextView textView, Task task, Date dueDate, FormFieldTaskDate formField, Fragment fragment)
    {
        this.textView = textView;
        this.task = task;
        this.dueDate = dueDate;
        this.formField = formField;
        this.fragment = fragment;
    }
}
