/*
 * Wraps the insert of one meeting request as a LockableDatabase callback. It stores the request's
 * recurrence, then inserts a row built by MeetingRequestDbManager.toContentValues into the
 * MeetingRequest table, using the request fixed at construction.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

final class MeetingRequestDbManager$1 implements LockableDatabase.DbCallback<Void> {
	final MeetingRequest request;

	MeetingRequestDbManager$1(MeetingRequest arg) {
		super();
		request = arg;
	}

	@Override
	public Void doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		return insertInDatabase(db);
	}

	public Void insertInDatabase(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		// This runs before toContentValues because that method reads the recurrence id when it
		// builds the values, so whatever id the recurrence holds after saving is the one written;
		// with no recurrence, -1 is written to RecurrenceId.
		RecurrenceDbManager.saveRecurrence(db, request.getRecurrence());
		final ContentValues cv = MeetingRequestDbManager
				.toContentValues(request);
		db.insert(MeetingRequestDbManager.tableName, null, cv);
		return (null);
	}
}
