/*
 * Opens a time picker for the reminder, seeded with the hour and minute of the shared Time, and
 * hands the result to the nested listener.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

final class FormViewFactory$41
    implements android.view.View.OnClickListener
{

    /**
     * The dialog uses a 24-hour clock exactly when the device's time format setting is 24-hour.
     */
    public void onClick(View view)
    {
        (new TimePickerDialog(fragment.getActivity(), new FormViewFactory$41$1(this), time.hour, time.minute, DateFormat.is24HourFormat(fragment.getActivity()))).show();
    }

    final Fragment fragment;
    /**
     * Shared with the listener, which writes the picked hour and minute into it.
     */
    final Time time;
    final TextView textView;
    final Task task;
    final FormFieldTaskDate formField;

    FormViewFactory$41(Fragment fragment, Time time, TextView textView, Task task, FormFieldTaskDate formField)
    {
        this.fragment = fragment;
        this.time = time;
        this.textView = textView;
        this.task = task;
        this.formField = formField;
    }
}
