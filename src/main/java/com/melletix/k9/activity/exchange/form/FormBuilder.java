package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.activity.exchange.calendar.AttendeeAutoCompleteTextViewAdapter.AttendeeHolder;
import com.melletix.k9.activity.exchange.calendar.CalendarForm;
import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment.TimeRangeType;
import com.melletix.k9.activity.exchange.contacts.ContactForm;
import com.melletix.k9.activity.exchange.tasks.TaskForm;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Collects fields in call order through chained add methods, each of which returns the builder
 * itself. One of the three build methods then creates a contact, calendar or task form and appends
 * every collected field to it. Building does not clear the list, so each build call hands the same
 * field objects to its form.
 */
public class FormBuilder {
	private ArrayList<FormField> fields = new ArrayList<FormField>();

	public FormBuilder addText(int mapping, int label, String value){
		// A null value becomes "", so text fields start with empty text rather than null.
		if(value == null){
			value = "";
		}
		fields.add(new FormField(mapping, label, FormFieldType.TEXT, value));
		return this;
	}

	public FormBuilder addSeparator(int label){
		// Separators carry mapping -1 and no value, so they are labels not tied to any record
		// property.
		fields.add(new FormField(-1, label, FormFieldType.SEPARATOR, null));
		return this;
	}

	public FormBuilder addCombobox(int mapping, int label, ArrayList<String> values, int selectedIndex){
		// selectedIndex must be valid for values, or get throws IndexOutOfBoundsException. The
		// field's text starts as that entry, so ["A", "B"] with index 1 starts as "B".
		fields.add(new FormFieldTextCombobox(mapping, label, values.get(selectedIndex),
				values, selectedIndex));
		return this;
	}

	public FormBuilder addMultichoice(int mapping, int label, String value,
			ArrayList<IMultichoiceable> answers, HashSet<Integer> selectedAnswers) {
		// The given value is replaced at once, because the FormFieldMultichoice constructor
		// rebuilds the text from selectedAnswers.
		fields.add(new FormFieldMultichoice(mapping, label, FormFieldType.TEXT_MULTICHOICE, value, answers, selectedAnswers));
		return this;
	}

	public FormBuilder addMultiline(int mapping, int label, String value) {
		if(value == null){
			value = "";
		}
		fields.add(new FormField(mapping, label, FormFieldType.TEXT_MULTILINE, value));
		return this;
	}

	public FormBuilder addCalendarInfo(int mapping, Event event) {
		// The event constructor leaves the label at 0 and the text null.
		fields.add(new FormField(mapping, FormFieldType.CALENDAR_INFO_VIEW, event));
		return this;
	}

	public FormBuilder addCalendarTime(int mapping, Event event) {
		fields.add(new FormField(mapping, FormFieldType.CALENDAR_TIME_VIEW, event));
		return this;
	}

	public FormBuilder addAttendees(int mapping, ArrayList<AttendeeHolder> availableAttendees,
			List<Attendee> attendees, ArrayList<String> values, int selectedIndex) {
		fields.add(new FormFieldAttendees(mapping, FormFieldType.CALENDAR_ATTENDEES_VIEW, availableAttendees, attendees, values, selectedIndex));
		return this;
	}

	public FormBuilder addRecurrence(int mapping, Recurrence recurrence,
			ArrayList<String> values, int selectedIndex, Event event, ArrayList<IMultichoiceable> answers,
			HashSet<Integer> selectedAnswers, TimeRangeType currentTimeRange) {
		// The recurrence field gets its label from its own constructor, not from a parameter.
		fields.add(new FormFieldRecurrence(mapping, FormFieldType.CALENDAR_RECURRENCE_VIEW,
				recurrence, values, selectedIndex, event, answers, selectedAnswers, currentTimeRange));
		return this;
	}
	
	public FormBuilder addMeetingResponse(int mapping, Event event) {
		fields.add(new FormFieldMeetingResponse(mapping, FormFieldType.CALENDAR_RESPONSE_VIEW, event));
		return this;
	}
	
	public FormBuilder addTaskComplete(int mapping, int label, Task task) {
		// Complete, date and reminder fields share one class and differ only by FormFieldType.
		fields.add(new FormFieldTaskDate(mapping, label, FormFieldType.TASK_COMPLETE, task));
		return this;
	}
	
	public FormBuilder addTaskDate(int mapping, int label, Task task) {
		fields.add(new FormFieldTaskDate(mapping, label, FormFieldType.TASK_DATE, task));
		return this;
	}
	
	public FormBuilder addTaskReminder(int mapping, int label, Task task) {
		fields.add(new FormFieldTaskDate(mapping, label, FormFieldType.TASK_REMINDER, task));
		return this;
	}

	public Form buildContactForm(Contact contact){
		Form form = new ContactForm(contact);
		// The collected fields follow any fields the new form already holds, in the order they
		// were added.
		form.getFields().addAll(fields);
		return form;
	}

	public Form buildCalendarForm(Calendar calendar, String displayName, boolean readOnly){
		Form form = new CalendarForm(calendar, displayName, readOnly);
		form.getFields().addAll(fields);
		return form;
	}

	public Form buildTaskForm(Task task){
		Form form = new TaskForm(task);
		form.getFields().addAll(fields);
		return form;
	}
}
