/*
 * Lists the four calendar display modes: month, week, day and agenda.
 */
package com.melletix.k9.activity.exchange.calendar;

public enum CalendarState {
	MONTH_VIEW,
	WEEK_VIEW,
	DAY_VIEW,
	AGENDA_VIEW
}
