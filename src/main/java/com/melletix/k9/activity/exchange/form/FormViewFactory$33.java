/*
 * Handles the task-completed checkbox. Checking it marks the task complete, keeps any existing
 * completion date or stamps the current time, and shows the date label. Unchecking hides the label
 * and clears the date. Either way the updated task is pushed into the form field.
 */
package com.melletix.k9.activity.exchange.form;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

final class FormViewFactory$33
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The date row is GONE when unchecked, so it takes no space.
        textView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        task.setComplete(isChecked);
        Date date;
        // Checking again keeps an earlier completion date rather than replacing it with now.
        if(isChecked)
        {
            if(task.getDateCompleted() != null)
                date = task.getDateCompleted();
            else
                date = new Date(System.currentTimeMillis());
        } else
        {
            date = null;
        }
        task.setDateCompleted(date);
        // A cleared date falls back to the current time, so formatDate always receives a value.
        long millis;
        if(date != null)
            millis = date.getTime();
        else
            millis = System.currentTimeMillis();
        // The label follows the completion date just stored on the task.
        textView.setText(FormViewFactory.formatDate(millis));
        formField.setTask(task);
    }

    final TextView textView;
    final Task task;
    final boolean checked;
    final Date date;
    final FormFieldTaskDate formField;

    FormViewFactory$33(TextView textView, Task task, boolean checked, Date date, FormFieldTaskDate formField)
    {
        this.textView = textView;
        this.task = task;
        this.checked = checked;
        this.date = date;
        this.formField = formField;
    }
}
