/*
 * Opens a date picker for the task's completion date, seeded from a Time shared with the result
 * listener, which writes the chosen day back into that Time.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

final class FormViewFactory$34
    implements android.view.View.OnClickListener
{

    public void onClick(View view)
    {
        (new DatePickerDialog(fragment.getActivity(), new FormViewFactory$34$1(this), time.year, time.month, time.monthDay)).show();
    }

    final Fragment fragment;
    /**
     * Shared with the dialog listener. Since picks are written back here, reopening the dialog
     * starts on the last chosen day.
     */
    final Time time;
    final TextView textView;
    final Task task;
    final FormFieldTaskDate formField;

    FormViewFactory$34(Fragment fragment, Time time, TextView textView, Task task, FormFieldTaskDate formField)
    {
        this.fragment = fragment;
        this.time = time;
        this.textView = textView;
        this.task = task;
        this.formField = formField;
    }
}
