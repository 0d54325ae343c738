/*
 * Opens a date picker for the task's due date, mirroring the start-date picker. The result
 * listener updates the shared Time and task and may move the start date when the link checkbox is
 * ticked.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

final class FormViewFactory$38
    implements android.view.View.OnClickListener
{

    public void onClick(View view)
    {
        (new DatePickerDialog(fragment.getActivity(), new FormViewFactory$38$1(this), time.year, time.month, time.monthDay)).show();
    }

    final Fragment fragment;
    final Time time;
    final TextView dueDateView;
    final Task task;
    final FormFieldTaskDate formField;
    final CheckBox linkCheckBox;
    /**
     * Updated by the result listener only when the start date is pulled to the picked due date.
     */
    final TextView startDateView;

    FormViewFactory$38(Fragment fragment, Time time, TextView dueDateView, Task task, FormFieldTaskDate formField, CheckBox linkCheckBox, TextView startDateView)
    {
        this.fragment = fragment;
        this.time = time;
        this.dueDateView = dueDateView;
        this.task = task;
        this.formField = formField;
        this.linkCheckBox = linkCheckBox;
        this.startDateView = startDateView;
    }
}
