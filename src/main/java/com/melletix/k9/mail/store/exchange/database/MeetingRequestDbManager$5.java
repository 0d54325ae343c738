/*
 * Loads every meeting request whose MeetingRequestId is above zero, newest DtStamp first, and
 * appends each one to the list given at construction. Rows are decoded with the same column
 * indices as the single-row lookup, so both must follow requestColumns. findByGlobalObjId relies
 * on this order: it returns the first match, so the newest request wins.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

import java.util.Date;
import java.util.List;

final class MeetingRequestDbManager$5 implements LockableDatabase.DbCallback<Void> {
	MeetingRequestDbManager$5(List<MeetingRequest> list) {
		super();
		results = list;
	}

	@Override
	public Void doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		return queryAll(db);
	}

	public Void queryAll(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(MeetingRequestDbManager.tableName);

		final Cursor cursor = queryBuilder.query(db,
				MeetingRequestDbManager.requestColumns, "MeetingRequestId > 0",
				null, null, null, "DtStamp DESC");
		try {
			// Unlike the single lookup, this loops over all rows; an empty table leaves the list
			// untouched.
			while (cursor.moveToNext()) {
				final MeetingRequest req = new MeetingRequest();

				req.setMeetingRequestId(cursor.getLong(0));
				req.setLocation(cursor.getString(1));
				req.setOrganizer(cursor.getString(2));
				req.setBusyStatus(cursor.getInt(3));
				req.setStartTime(new Date(cursor.getLong(4)));
				req.setEndTime(new Date(cursor.getLong(6)));
				req.setDtStamp(new Date(cursor.getLong(5)));
				req.setReminder(cursor.getInt(7));
				req.setSubject(cursor.getString(8));
				req.setBody(cursor.getString(9));
				req.setMeetingStatus(cursor.getInt(11));
				req.setAllDay((cursor.getInt(12) == 0) ? false : true);
				req.setSensitivity(cursor.getInt(13));
				req.setResponseType(cursor.getInt(14));
				req.setOnlineMeetingConfLink(cursor.getString(15));
				req.setOnlineMeetingExternalLink(cursor.getString(16));
				req.setPriority(cursor.getInt(17));
				req.setImportance(cursor.getInt(18));

				// Each row triggers its own recurrence lookup by the id at index 10.
				req.setRecurrence(RecurrenceDbManager.getRecurrence(db,
						cursor.getInt(10)));

				results.add(req);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return (null);
	}

	final List results;
}
