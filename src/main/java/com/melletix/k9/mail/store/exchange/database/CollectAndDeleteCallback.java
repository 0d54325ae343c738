/*
 * Drains the calendar changelog inside a LockableDatabase callback. It reads every row whose
 * calendar id is zero or more, turns each into a CalendarChange, deletes that calendar's rows and
 * adds the change to a list owned by the caller. CalendarChangelogDbManager.drainChanges creates
 * it with an empty list and returns that list after execute.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.CalendarChange;

import java.util.ArrayList;

final class CollectAndDeleteCallback implements DbCallback {
	/**
	 * The list is stored as given, so results are added to the caller's own list.
	 */
	CollectAndDeleteCallback(ArrayList<CalendarChange> changes) {
		this.changes = changes;
	}

	final ArrayList<CalendarChange> changes;

	@Override
	public Object doDbWork(SQLiteDatabase db) throws WrappedException,
			UnavailableStorageException {
		return collectAndDelete(db);
	}

	// Moves every logged change into the list and removes it from the changelog
	public Void collectAndDelete(SQLiteDatabase db) throws WrappedException,
			UnavailableStorageException {
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables("CalendarChangelog");
			cursor = qBuilder.query(
					db,
					CalendarChangelogDbManager.columns,
					"CalendarId>=0",
					null, null, null, null);

			while (cursor.moveToNext()) {
				CalendarChange change = new CalendarChange(cursor);
				// Deleting by calendar id removes every row for that calendar, not only the row
				// just read.
				db.execSQL("DELETE FROM CalendarChangelog WHERE CalendarId="
						+ change.getCalendarId() + ";");
				changes.add(change);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
