/*
 * Applies a start date picked in the dialog to the event and keeps the end after the start. When
 * the end has to move, it updates the end's Time and both end labels.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

class FormViewFactory$6$1
    implements DatePickerDialog.OnDateSetListener
{

    public void onDateSet(DatePicker datePicker, int year, int month, int monthDay)
    {
        parent.time.year = year;
        parent.time.month = month;
        parent.time.monthDay = monthDay;
        parent.startDateView.setText(FormViewFactory.formatDate(parent.time.toMillis(true)));
        // startMillis takes the picked day with the hour and minute already in the Time.
        parent.field.getEvent().startMillis = parent.time.toMillis(true);
        // Equal start and end also count. For example, with the end at 09:00 and a new start at
        // 09:00 on that day, the end moves to 10:00.
        if(parent.field.getEvent().startMillis >= parent.field.getEvent().endMillis)
        {
            // move the end to one hour after the new start
            parent.endTime.set(parent.field.getEvent().startMillis + 0x36ee80L);
            parent.endDateView.setText(FormViewFactory.formatDate(parent.endTime.toMillis(true)));
            parent.endTimeView.setText(FormViewFactory.formatTime(parent.endTime.toMillis(true), parent.fragment.getActivity()));
            parent.field.getEvent().endMillis = parent.endTime.toMillis(true);
        }
    }

    final FormViewFactory$6 parent;

    FormViewFactory$6$1(FormViewFactory$6 listener)
    {
        parent = listener;
    }
}
