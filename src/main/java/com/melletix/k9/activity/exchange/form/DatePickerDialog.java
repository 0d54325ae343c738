package com.melletix.k9.activity.exchange.form;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.Date;

import pl.meldetro.securemail.R;

/**
 * Date picker for the edit forms. The chosen date goes into the shared Time, the clicked text view
 * and the item the constructor names: an event's start or end, a recurrence's until date, or a
 * task's start, due, completion or reminder date.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {
    private Time mTime;
    private TextView mTextView;
    private Event mEvent;
    private Time mEndTime;
    private TextView mEndDateView;
    private TextView mEndTimeView;
    private FormField mFormField;
    private Task mTask;
    private CheckBox mLinkCheckBox;
    private TextView mOtherDateView;

    /** For the system's re-creation of the fragment, which closes it, as what it edits is lost. */
    public DatePickerDialog() {
    }

    /** Event start date; a start at or after the end pushes the end to one hour after it. */
    public DatePickerDialog(Time time, TextView textView, Event event, Time endTime, TextView endDateView, TextView endTimeView) {
        this(time, textView, event);
        mEndTime = endTime;
        mEndDateView = endDateView;
        mEndTimeView = endTimeView;
    }

    /** Event end date. */
    public DatePickerDialog(Time time, TextView textView, Event event) {
        mTime = time;
        mTextView = textView;
        mEvent = event;
    }

    /** Recurrence until date. */
    public DatePickerDialog(Time time, TextView textView, FormField formField) {
        mTime = time;
        mTextView = textView;
        mFormField = formField;
    }

    /** Task completion or reminder date, told apart by the clicked view. */
    public DatePickerDialog(Time time, TextView textView, Task task, FormField formField) {
        this(time, textView, formField);
        mTask = task;
    }

    /** Task start or due date; with the link box checked the other date follows. */
    public DatePickerDialog(Time time, TextView textView, Task task, FormField formField, CheckBox linkCheckBox, TextView otherDateView) {
        this(time, textView, task, formField);
        mLinkCheckBox = linkCheckBox;
        mOtherDateView = otherDateView;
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
        return new android.app.DatePickerDialog(getActivity(), this, mTime.year, mTime.month, mTime.monthDay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int monthDay) {
        mTime.year = year;
        mTime.month = month;
        mTime.monthDay = monthDay;
        long millis = mTime.toMillis(true);
        mTextView.setText(FormViewFactory.formatDate(millis));

        if (mEvent != null) {
            if (mEndTime == null) {
                mEvent.endMillis = millis;
                return;
            }
            mEvent.startMillis = millis;
            if (mEvent.startMillis >= mEvent.endMillis) {
                mEndTime.set(mEvent.startMillis + 3600000L);
                mEndDateView.setText(FormViewFactory.formatDate(mEndTime.toMillis(true)));
                mEndTimeView.setText(FormViewFactory.formatTime(mEndTime.toMillis(true), getActivity()));
                mEvent.endMillis = mEndTime.toMillis(true);
            }
        } else if (mTask == null) {
            ((FormFieldRecurrence) mFormField).getRecurrence().setUntil(new Date(millis));
        } else if (mLinkCheckBox == null) {
            if (mTextView.getId() == R.id.exchange_task_edit_form_reminder_date) {
                mTask.setReminderTime(new Date(millis));
            } else {
                mTask.setDateCompleted(new Date(millis));
            }
            ((FormFieldTaskDate) mFormField).setTask(mTask);
        } else if (mTextView.getId() == R.id.exchange_task_edit_form_start_date_date) {
            mTask.setStartDate(new Date(millis));
            if (mLinkCheckBox.isChecked() && (mTask.getDueDate() == null || mTask.getStartDate().getTime() > mTask.getDueDate().getTime())) {
                mOtherDateView.setText(FormViewFactory.formatDate(millis));
                mTask.setDueDate(mTask.getStartDate());
            }
            ((FormFieldTaskDate) mFormField).setTask(mTask);
        } else {
            mTask.setDueDate(new Date(millis));
            Spinner recurrenceType = (Spinner) getActivity().findViewById(R.id.exchange_calendar_form_recurrence_type_value);
            if (recurrenceType != null) {
                recurrenceType.setEnabled(true);
            }
            if (mLinkCheckBox.isChecked() && (mTask.getStartDate() == null || mTask.getStartDate().getTime() > mTask.getDueDate().getTime())) {
                mOtherDateView.setText(FormViewFactory.formatDate(millis));
                mTask.setStartDate(mTask.getDueDate());
            }
            ((FormFieldTaskDate) mFormField).setTask(mTask);
        }
    }
}
