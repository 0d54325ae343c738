/*
 * Handles the start-date checkbox. Checking it enables the label and gives the task a start date;
 * unchecking disables the label and clears the date. In both cases the label and form field are
 * refreshed.
 */
package com.melletix.k9.activity.exchange.form;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.melletix.k9.K9;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

import pl.meldetro.securemail.R;

final class FormViewFactory$35
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        textView.setEnabled(isChecked);
        Date date;
        // An existing start date wins; otherwise the startDate given to the constructor is used as
        // the default.
        if(isChecked)
        {
            if(task.getStartDate() != null)
                date = task.getStartDate();
            else
                date = startDate;
        } else
        {
            date = null;
        }
        task.setStartDate(date);
        // A null start date is shown as the no-date string wrapped in parentheses.
        textView.setText(task.getStartDate() == null ? (new StringBuilder()).append("(").append(K9.app.getString(R.string.exchange_tasks_no_date_tab_title)).append(")").toString() : FormViewFactory.formatDate(task.getStartDate().getTime()));
        formField.setTask(task);
    }

    final TextView textView;
    final Task task;
    final Date startDate;
    final FormFieldTaskDate formField;

    FormViewFactory$35(TextView textView, Task task, Date startDate, FormFieldTaskDate formField)
    {
        this.textView = textView;
        this.task = task;
        this.startDate = startDate;
        this.formField = formField;
    }
}
