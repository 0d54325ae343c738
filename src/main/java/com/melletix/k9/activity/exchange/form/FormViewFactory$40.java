/*
 * Opens a date picker for the reminder day, starting on the day held in the shared Time. The
 * chosen day comes back through the nested listener.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

final class FormViewFactory$40
    implements android.view.View.OnClickListener
{

    public void onClick(View view)
    {
        (new DatePickerDialog(fragment.getActivity(), new FormViewFactory$40$1(this), time.year, time.month, time.monthDay)).show();
    }

    final Fragment fragment;
    /**
     * Passed to the listener through this object, so each pick updates it and the next dialog
     * opens on that day.
     */
    final Time time;
    final TextView textView;
    final Task task;
    final FormFieldTaskDate formField;

    FormViewFactory$40(Fragment fragment, Time time, TextView textView, Task task, FormFieldTaskDate formField)
    {
        this.fragment = fragment;
        this.time = time;
        this.textView = textView;
        this.task = task;
        this.formField = formField;
    }
}
