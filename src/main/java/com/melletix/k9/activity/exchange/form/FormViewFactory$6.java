/*
 * Opens a date picker for an event's start, seeded from the start Time. It carries the end Time
 * and the end date and time labels so the result listener can move the end when the new start
 * reaches or passes it.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

final class FormViewFactory$6
    implements android.view.View.OnClickListener
{

    public void onClick(View view)
    {
        (new DatePickerDialog(fragment.getActivity(), new FormViewFactory$6$1(this), time.year, time.month, time.monthDay)).show();
    }

    final Fragment fragment;
    final Time time;
    final TextView startDateView;
    final FormField field;
    /**
     * Overwritten by the listener with start plus one hour when the end has to move.
     */
    final Time endTime;
    final TextView endDateView;
    final TextView endTimeView;

    FormViewFactory$6(Fragment fragment, Time time, TextView startDateView, FormField field, Time endTime, TextView endDateView, TextView endTimeView)
    {
        this.fragment = fragment;
        this.time = time;
        this.startDateView = startDateView;
        this.field = field;
        this.endTime = endTime;
        this.endDateView = endDateView;
        this.endTimeView = endTimeView;
    }
}
