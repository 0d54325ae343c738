/*
 * Callback that deletes every Reminder row matching the calendar id and account id of its reminder
 * field, using the same filter as ReminderDbManager.deleteReminder.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Reminder;

final class ReminderDbManager$2 implements LockableDatabase.DbCallback<Void> {

	/**
	 * Must be assigned before doDbWork runs, because both filter values come from it.
	 */
	Reminder reminder;
	
	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		// The calendar id is turned into a string by concatenation because selection arguments are
		// bound as text.
		db.delete("Reminder", "Reminder.CalendarId = ? AND Reminder.AccountId = ?",
				new String[] { "" + reminder.getCalendarId(), reminder.getAccountId() });
		
		return null;
	}

}
