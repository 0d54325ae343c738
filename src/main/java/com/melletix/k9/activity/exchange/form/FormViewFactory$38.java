package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melletix.k9.mail.store.exchange.data.Task;

/**
 * Opens the due-date picker, seeded from the shared Time. It holds the link checkbox and the
 * start-date view so a picked due date can pull the start back.
 */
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
    final TextView startDateView;

    FormViewFactory$38(Fragment fragment1, Time time1, TextView textview, Task task1, FormFieldTaskDate formfieldtaskdate, CheckBox checkbox, TextView textview1)
    {
        fragment = fragment1;
        time = time1;
        dueDateView = textview;
        task = task1;
        formField = formfieldtaskdate;
        linkCheckBox = checkbox;
        startDateView = textview1;
    }
}
