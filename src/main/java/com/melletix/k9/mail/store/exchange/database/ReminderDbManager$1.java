/*
 * Callback that inserts its reminder field into the Reminder table and writes the new row id back
 * onto that same reminder, doing the work of ReminderDbManager.insertReminder inside
 * LockableDatabase.execute.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Reminder;

final class ReminderDbManager$1 implements LockableDatabase.DbCallback<Void> {

	/**
	 * Must be set before the callback runs, since doDbWork reads it.
	 */
	Reminder reminder;
	
	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		long reminderId = db.insert("Reminder", null, ReminderDbManager.toContentValues(reminder));
		// SQLiteDatabase.insert returns -1 on failure, and the reminder then holds -1 as its id.
		reminder.setReminderId(reminderId);
		
		return null;
	}

}
