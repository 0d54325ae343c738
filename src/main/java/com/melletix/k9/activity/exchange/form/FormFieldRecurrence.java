/*
 * Recurrence field: a multichoice under a fixed day-of-week label, plus the recurrence data the
 * calendar form works with. That data is the current recurrence, a fresh Recurrence to be filled,
 * a list of string choices with a selected index, the event, and a time-range type. It keeps its
 * own event and overrides getEvent, because the multichoice path never uses FormField's event
 * constructor.
 */
package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment.TimeRangeType;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.exchange.data.Recurrence;

import java.util.ArrayList;
import java.util.HashSet;

import pl.meldetro.securemail.R;

public class FormFieldRecurrence extends FormFieldMultichoice{
	private Recurrence mCurrentRecurrence;
	private Recurrence mRecurrence;
	private ArrayList<String> mValues;
	private int mSelectedIndex;
	private Event mEvent;
	/**
	 * A TimeRangeType, separate from the FormFieldType that getType returns.
	 */
	private TimeRangeType mType;
	
	public FormFieldRecurrence(int mapping, FormFieldType type, Recurrence currentRecurrence,
			ArrayList<String> values, int selectedIndex, Event event, ArrayList<IMultichoiceable> answers,
			HashSet<Integer> selectedAnswers, TimeRangeType currentTimeRange) {
		super(mapping, R.string.exchange_calendar_recurrence_tab_recurrence_day_of_week, type, 
				"", answers, selectedAnswers);
		mCurrentRecurrence = currentRecurrence;
		// Starts as a new object, separate from the current recurrence, until setRecurrence
		// replaces it.
		mRecurrence = new Recurrence();
		mValues = values;
		mSelectedIndex = selectedIndex;
		mEvent = event;
		mType = currentTimeRange;
	}

	public Recurrence getCurrentRecurrence() {
		return mCurrentRecurrence;
	}
	
	public void setCurrentRecurrence(Recurrence recurrence) {
		mCurrentRecurrence = recurrence;
	}
	
	public Recurrence getRecurrence() {
		return mRecurrence;
	}
	
	public void setRecurrence(Recurrence recurrence) {
		mRecurrence = recurrence;
	}
	
	public ArrayList<String> getValues() {
		return mValues;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}
	
	@Override
	public Event getEvent() {
		return mEvent;
	}
	
	public void setTimeRangeType(TimeRangeType type){
		mType = type;
	}
	
	public TimeRangeType getTimeRangeType(){
		return mType;
	}
}
