/*
 * Maps Reminder objects to and from the Reminder table. Writes go through toContentValues, and
 * reads go through readReminder, which relies on the column order of reminderColumns. The lookup
 * exists both as a direct SQLiteDatabase query and as a LockableDatabase variant. That variant
 * runs the same query in a callback and collects its result in a list.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Reminder;

import java.util.ArrayList;
import java.util.Date;

public class ReminderDbManager {
	/**
	 * Order matters because readReminder reads by index: index 0 is ReminderId and index 7 is
	 * Location.
	 */
	public final static String[] reminderColumns = new String[] {
		"Reminder.ReminderId", "Reminder.CalendarId", "Reminder.AccountId",
		"Reminder.StartTime", "Reminder.EndTime", "Reminder.Organizer",
		"Reminder.Subject", "Reminder.Location"
	};

	public static void insertReminder(SQLiteDatabase db, Reminder reminder) {
		// ReminderId is left out of the content values, so the database assigns it, and the
		// returned id (-1 on failure) is stored on the reminder.
		long reminderId = db.insert("Reminder", null, toContentValues(reminder));
		reminder.setReminderId(reminderId);
	}
	
	public static void deleteReminder(SQLiteDatabase db, Reminder reminder) {
		// Removes all rows for the reminder's calendar id and account id, not only the row with
		// its ReminderId.
		db.delete("Reminder", "Reminder.CalendarId = ? AND Reminder.AccountId = ?",
				new String[] { "" + reminder.getCalendarId(), reminder.getAccountId() });
	}
	
	public static Reminder findReminder(LockableDatabase db, long calendarId, String accountId) 
			throws UnavailableStorageException {
		final ArrayList<Reminder> results = new ArrayList<Reminder>();
		
		// The callback fills results, and returning its first element or null when it is empty
		// gives the same contract as the SQLiteDatabase overload.
		db.execute(true, new ReminderDbManager$3(calendarId, accountId, results));
		
		return (results.size() > 0)? results.get(0): null ;
	}
	

	public static Reminder findReminder(SQLiteDatabase db, long calendarId, String accountId) {
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("Reminder");

			cursor = qb.query(db, reminderColumns, "Reminder.CalendarId = ? AND Reminder.AccountId = ?",
						new String[] { "" + calendarId, accountId }, null, null, null);

			if (cursor.moveToNext()) {
				// Returns the first match, and the finally block still closes the cursor before
				// the method returns.
				return readReminder(db, cursor);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	static Reminder readReminder(SQLiteDatabase db, Cursor cursor) 
	{
		Reminder reminder = new Reminder();

		reminder.setReminderId(cursor.getLong(0));
		reminder.setCalendarId(cursor.getLong(1));
		reminder.setAccountId(cursor.getString(2));
		// A NULL time column becomes a null Date, not the epoch, since getLong would give 0 for
		// NULL.
		reminder.setStartTime(cursor.isNull(3) ? null : new Date(cursor.getLong(3)));
		reminder.setEndTime(cursor.isNull(4) ? null : new Date(cursor.getLong(4)));
		reminder.setOrganizer(cursor.getString(5));
		reminder.setSubject(cursor.getString(6));
		reminder.setLocation(cursor.getString(7));
		
		return reminder;
	}
	
	static ContentValues toContentValues(final Reminder reminder) {
		ContentValues cv = new ContentValues();

		cv.put("CalendarId", reminder.getCalendarId());
		cv.put("AccountId", reminder.getAccountId());
		// Dates are stored as epoch milliseconds, and a null date is written as SQL NULL, which
		// readReminder turns back into null.
		cv.put("StartTime", (reminder.getStartTime() != null) ? reminder
				.getStartTime().getTime() : null);
		cv.put("EndTime", (reminder.getEndTime() != null) ? reminder
				.getEndTime().getTime() : null);
		cv.put("Organizer", reminder.getOrganizer());
		cv.put("Subject", reminder.getSubject());
		cv.put("Location", reminder.getLocation());

		return cv;
	}

}
