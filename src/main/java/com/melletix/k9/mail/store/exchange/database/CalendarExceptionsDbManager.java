/*
 * Maintains the CalendarExceptions link table, which joins a calendar to its exception records;
 * those records are written and read through ExceptionDbManager. Saving replaces a calendar's
 * links wholesale: all links are deleted, then each exception is saved and linked again. Loading
 * looks up the exception ids linked to the calendar and passes them to
 * ExceptionDbManager.loadExceptions.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Exception;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CalendarExceptionsDbManager {

	private static final String[] columns = { "CalendarExceptions.ExceptionId",
			"CalendarExceptions.Calendarid" };

	private static void insertCalendarException(SQLiteDatabase database,
			Calendar calendar, Exception exception) {
		// The exception is saved before its id is read for the link row, so the link uses whatever
		// id that save leaves on it.
		ExceptionDbManager.saveException(database, exception);
		ContentValues values = new ContentValues();
		values.put("ExceptionId", exception.getExceptionId());
		values.put("Calendarid", calendar.getCalendarId());
		database.insert("CalendarExceptions", null, values);
	}

	public static void saveExceptions(SQLiteDatabase database, Calendar calendar) {
		// Deleting first means exceptions no longer on the calendar lose their links; their
		// exception rows are not deleted here.
		deleteExceptions(database, calendar);
		for (Exception exception : calendar.getCalendarExceptions()) {
			insertCalendarException(database, calendar, exception);
		}
	}

	public static ArrayList<Exception> getExceptions(SQLiteDatabase database,
			final Calendar calendar) {
		return ExceptionDbManager.loadExceptions(database,
				getExceptionIds(database, calendar));
	}

	private static ArrayList<Long> getExceptionIds(SQLiteDatabase database,
			Calendar calendar) {
		// The set drops duplicate links, so the returned list holds each id once, in no defined
		// order.
		Set<Long> ids = new HashSet<Long>();
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables("CalendarExceptions");
			cursor = qBuilder.query(database, columns,
					"CalendarId = ?", new String[] { ""
							+ calendar.getCalendarId() }, null, null, null);
			while (cursor.moveToNext()) {
				// Column 0 of columns is ExceptionId.
				ids.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return new ArrayList<Long>(ids);
	}

	public static final void deleteExceptions(SQLiteDatabase database,
			Calendar calendar) {
		database.delete("CalendarExceptions",
				"CalendarExceptions.Calendarid = ?", new String[] { ""
						+ calendar.getCalendarId() });
	}
}
