/*
 * Represents one calendar changelog row, filled once from a Cursor and read through getters
 * afterwards.
 */
package com.melletix.k9.mail.store.exchange.data;

import android.database.Cursor;

import com.melletix.k9.mail.store.exchange.database.CalendarChangelogDbManager.CalendarChangeType;

public class CalendarChange {
	private long changeId;
	private long calendarId;
	private String changeValue;
	private CalendarChangeType changeType;
	public long getCalendarId() {
		return calendarId;
	}
	public String getChangeValue() {
		return changeValue;
	}
	public CalendarChangeType getChangeType() {
		return changeType;
	}
	/**
	 * Columns are read by position: 0 is the change id, 1 the calendar id, 2 the value and 3 the
	 * ordinal of CalendarChangeType, so the query must select them in that order. An ordinal
	 * outside the enum throws ArrayIndexOutOfBoundsException.
	 */
	public CalendarChange(Cursor c) {
		changeId = c.getLong(0);
		calendarId = c.getLong(1);
		changeValue = c.getString(2);
		changeType = CalendarChangeType.values()[c.getInt(3)];
	}
}
