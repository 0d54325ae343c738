package com.melletix.k9.activity.exchange.form;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.TimePicker;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

import pl.meldetro.securemail.R;

/**
 * Time picker for the edit forms. The chosen hour and minute go into the shared Time, which the
 * date picker of the same end reads, and into the clicked text view; for an event, into the start or
 * end the view shows; for a task, into its reminder.
 */
public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {
    private Time mTime;
    private TextView mTextView;
    private boolean mAllDay;
    private Task mTask;
    private FormField mFormField;
    private Event mEvent;

    /** For the system's re-creation of the fragment, which closes it, as what it edits is lost. */
    public TimePickerDialog() {
    }

    public TimePickerDialog(Time time, TextView textView, boolean allDay) {
        mTime = time;
        mTextView = textView;
        mAllDay = allDay;
    }

    /** Event start or end time, told apart by the clicked view. */
    public TimePickerDialog(Time time, TextView textView, Event event) {
        this(time, textView, event.allDay);
        mEvent = event;
    }

    public TimePickerDialog(Time time, TextView textView, boolean allDay, Task task, FormField formField) {
        this(time, textView, allDay);
        mTask = task;
        mFormField = formField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mTime == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.TimePickerDialog(getActivity(), this, mTime.hour, mTime.minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // An all-day event has no time of day to change.
        if (mAllDay) {
            return;
        }
        mTime.hour = hour;
        mTime.minute = minute;
        mTextView.setText(FormViewFactory.formatTime(mTime.toMillis(true), getActivity()));
        if (mEvent != null && mTextView.getId() == R.id.exchange_calendar_form_from_time) {
            mEvent.startMillis = mTime.toMillis(true);
        } else if (mEvent != null) {
            mEvent.endMillis = mTime.toMillis(true);
        }
        if (mTask != null) {
            mTask.setReminderTime(new Date(mTime.toMillis(true)));
            ((FormFieldTaskDate) mFormField).setTask(mTask);
        }
    }
}
