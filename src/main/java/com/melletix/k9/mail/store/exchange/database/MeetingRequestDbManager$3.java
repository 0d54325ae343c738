/*
 * Deletes one meeting request: first its recurrence through RecurrenceDbManager, then every
 * MeetingRequest row keyed by the request's getLocation value. The request field has no
 * constructor argument and must be assigned before the callback runs.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

final class MeetingRequestDbManager$3 implements LockableDatabase.DbCallback<Void> {
	MeetingRequest request;

	MeetingRequestDbManager$3() {
		super();
	}

	@Override
	public Void doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		return deleteInDatabase(db);
	}

	public Void deleteInDatabase(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		RecurrenceDbManager.deleteRecurrence(db, request.getRecurrence());
		// Every row with that key is removed, not just the first.
		db.delete(MeetingRequestDbManager.tableName,
				"ServerMeetingRequestId = ?",
				new String[] { request.getLocation() });
		return (null);
	}
}
