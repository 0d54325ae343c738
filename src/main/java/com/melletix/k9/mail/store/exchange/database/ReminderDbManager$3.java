/*
 * Callback behind findReminder(LockableDatabase, ...). It queries the Reminder table for one
 * calendar id and account id and builds a Reminder from the first matching row with readReminder.
 * Because doDbWork returns Void, it hands that reminder back by adding it to a list the caller
 * owns, which the caller reads after execute returns.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Reminder;

import java.util.ArrayList;

final class ReminderDbManager$3 implements LockableDatabase.DbCallback<Void> {

	final long calendarId;
	final String accountId;
	/**
	 * Shared with the caller, and it gets at most one element.
	 */
	final ArrayList results;
	
	ReminderDbManager$3(long calendarId, String accountId, ArrayList results) {
		super();
		this.calendarId = calendarId;
		this.accountId = accountId;
		this.results = results;
	}



	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("Reminder");

			cursor = qb.query(db, ReminderDbManager.reminderColumns, "Reminder.CalendarId = ? AND Reminder.AccountId = ?",
						new String[] { "" + calendarId, accountId }, null, null, null);

			// Only the first matching row is read, and any later matches are ignored.
			if (cursor.moveToNext()) {
				Reminder reminder = ReminderDbManager.readReminder(db, cursor);
				results.add(reminder);
			}
		} finally {
			// Closing in finally frees the cursor even when the query or readReminder throws.
			if (cursor != null)
				cursor.close();
		}
		
		return null;
	}

}
