/*
 * Kinds of form field; each field carries one, and the builder's add methods choose it.
 */
package com.melletix.k9.activity.exchange.form;

public enum FormFieldType {
	DATE, TEXT, SEPARATOR, TEXT_COMBOBOX, TEXT_MULTILINE, TEXT_MULTICHOICE,
	CALENDAR_INFO_VIEW, CALENDAR_TIME_VIEW, CALENDAR_ATTENDEES_VIEW,
	CALENDAR_RECURRENCE_VIEW, CALENDAR_RESPONSE_VIEW, TASK_COMPLETE,
	TASK_DATE, TASK_REMINDER
}
