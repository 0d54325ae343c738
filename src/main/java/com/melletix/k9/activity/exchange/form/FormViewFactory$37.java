/*
 * Opens a date picker for the task's start date. Its listener writes back into the shared Time and
 * may also move the due date when the link checkbox is ticked, which is why the due-date label is
 * held here too.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

final class FormViewFactory$37
    implements android.view.View.OnClickListener
{

    public void onClick(View view)
    {
        (new DatePickerDialog(fragment.getActivity(), new FormViewFactory$37$1(this), time.year, time.month, time.monthDay)).show();
    }

    final Fragment fragment;
    final Time time;
    final TextView startDateView;
    final Task task;
    final FormFieldTaskDate formField;
    /**
     * Its state is read only when a date is picked, not when the dialog opens.
     */
    final CheckBox linkCheckBox;
    final TextView dueDateView;

    FormViewFactory$37(Fragment fragment, Time time, TextView startDateView, Task task, FormFieldTaskDate formField, CheckBox linkCheckBox, TextView dueDateView)
    {
        this.fragment = fragment;
        this.time = time;
        this.startDateView = startDateView;
        this.task = task;
        this.formField = formField;
        this.linkCheckBox = linkCheckBox;
        this.dueDateView = dueDateView;
    }
}
