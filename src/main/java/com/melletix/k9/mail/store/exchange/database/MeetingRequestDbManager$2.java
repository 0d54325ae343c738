/*
 * Update counterpart of the insert callback: it saves the request's recurrence, then overwrites
 * the MeetingRequest row whose ServerMeetingRequestId equals the request's getLocation value,
 * which is the same value toContentValues writes to that column.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

final class MeetingRequestDbManager$2 implements LockableDatabase.DbCallback<Void> {
	final MeetingRequest request;

	MeetingRequestDbManager$2(MeetingRequest arg) {
		super();
		request = arg;
	}

	@Override
	public Void doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		return updateInDatabase(db);
	}

	public Void updateInDatabase(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		RecurrenceDbManager.saveRecurrence(db, request.getRecurrence());
		final ContentValues cv = MeetingRequestDbManager
				.toContentValues(request);
		// If no row matches, nothing is written; saveRequest only takes this path after a lookup
		// on the same key has found a row.
		db.update(MeetingRequestDbManager.tableName, cv,
				"ServerMeetingRequestId = ?",
				new String[] { request.getLocation() });
		return (null);
	}
}
