/*
 * Handles the reminder checkbox. It shows or hides both reminder labels, sets the task's reminder
 * flag and reminder time, refreshes the date and time labels, and pushes the task into the form
 * field. Checking keeps an existing reminder time or uses the current moment; unchecking clears
 * it. The reminder date and time pickers write into the same task field.
 */
package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

final class FormViewFactory$39
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        TextView view = reminderDateView;
        int dateVisibility;
        if(isChecked)
            dateVisibility = View.VISIBLE;
        else
            dateVisibility = View.GONE;
        // GONE rather than INVISIBLE, so the hidden labels take no layout space.
        view.setVisibility(dateVisibility);
        view = reminderTimeView;
        int timeVisibility;
        if(isChecked)
            timeVisibility = View.VISIBLE;
        else
            timeVisibility = View.GONE;
        view.setVisibility(timeVisibility);
        task.setReminderSet(isChecked);
        Date date;
        // Rechecking after a reminder was already set keeps that time. A null time is replaced by
        // now, so a fresh reminder shows today's date and the current clock time.
        if(isChecked)
        {
            if(task.getReminderTime() != null)
                date = task.getReminderTime();
            else
                date = new Date(System.currentTimeMillis());
        } else
        {
            date = null;
        }
        // Unchecking stores null here as well as clearing the reminder flag.
        task.setReminderTime(date);
        view = reminderDateView;
        long millis;
        // Both labels come from the task's current reminder time. When that time is cleared,
        // they use the current time instead.
        if(date != null)
            millis = date.getTime();
        else
            millis = System.currentTimeMillis();
        view.setText(FormViewFactory.formatDate(millis));
        view = reminderTimeView;
        if(date != null)
            millis = date.getTime();
        else
            millis = System.currentTimeMillis();
        view.setText(FormViewFactory.formatTime(millis, fragment.getActivity()));
        formField.setTask(task);
    }

    final TextView reminderDateView;
    final TextView reminderTimeView;
    final Task task;
    final boolean checked;
    final Date date;
    final Fragment fragment;
    final FormFieldTaskDate formField;

    FormViewFactory$39(TextView reminderDateView, TextView reminderTimeView, Task task, boolean checked, Date date, Fragment fragment, FormFieldTaskDate formField)
    {
        this.reminderDateView = reminderDateView;
        this.reminderTimeView = reminderTimeView;
        this.task = task;
        this.checked = checked;
        this.date = date;
        this.fragment = fragment;
        this.formField = formField;
    }
}
