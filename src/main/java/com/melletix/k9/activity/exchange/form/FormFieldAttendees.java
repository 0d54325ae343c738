/*
 * Attendees field for a calendar form. It holds the suggested attendees, the current attendee
 * list, and a list of string choices with a selected index. It uses the event constructor with
 * null, so its label is 0 and getEvent returns null.
 */
package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.activity.exchange.calendar.AttendeeAutoCompleteTextViewAdapter.AttendeeHolder;
import com.melletix.k9.mail.store.exchange.data.Attendee;

import java.util.ArrayList;
import java.util.List;

public class FormFieldAttendees extends FormField{
	private ArrayList<AttendeeHolder> mAvailableAttendees;
	private List<Attendee> mAttendees;
	private ArrayList<String> mValues;
	private int mSelectedIndex;
	
	public FormFieldAttendees(int mapping, FormFieldType type,
			ArrayList<AttendeeHolder> availableAttendees, List<Attendee> list,
			ArrayList<String> values, int selectedIndex) {
		super(mapping, type, null);
		mAvailableAttendees = availableAttendees;
		mAttendees = list;
		mValues = values;
		// Not checked against values; callers must keep it in range.
		mSelectedIndex = selectedIndex;
	}

	public ArrayList<AttendeeHolder> getAvailableAttendees() {
		return mAvailableAttendees;
	}

	public List<Attendee> getAttendees() {
		return mAttendees;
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
}
