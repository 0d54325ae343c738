/*
 * Looks up one meeting request by server id and rebuilds it from its row. The caller passes an
 * empty list that the callback fills, since doDbWork itself returns null. At most one request is
 * added, so the list ends with zero or one entry. Each column is read by its index in
 * MeetingRequestDbManager.requestColumns, so that array and these indices must change together.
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

final class MeetingRequestDbManager$4 implements LockableDatabase.DbCallback<Void> {
	final String serverMeetingRequestId;
	final List results;

	MeetingRequestDbManager$4(String arg, List<MeetingRequest> list) {
		super();
		serverMeetingRequestId = arg;
		results = list;
	}

	@Override
	public Void doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		return queryOne(db);
	}

	public Void queryOne(SQLiteDatabase db)
			throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(MeetingRequestDbManager.tableName);

		final Cursor cursor = queryBuilder.query(db,
				MeetingRequestDbManager.requestColumns,
				"ServerMeetingRequestId = ?",
				new String[] { serverMeetingRequestId }, null, null, null);
		try {
			// Only the first matching row is read; further rows with the same id are ignored.
			if (cursor.moveToNext()) {
				final MeetingRequest req = new MeetingRequest();

				req.setMeetingRequestId(cursor.getLong(0));
				req.setLocation(cursor.getString(1));
				req.setOrganizer(cursor.getString(2));
				req.setBusyStatus(cursor.getInt(3));
				// Indices 4, 5 and 6 are StartTime, DtStamp and EndTime, so the end time comes
				// from index 6 and the stamp from index 5.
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

				// Index 10 is RecurrenceId, which holds -1 when the request was saved without a
				// recurrence.
				req.setRecurrence(RecurrenceDbManager.getRecurrence(db,
						cursor.getInt(10)));

				results.add(req);
			}
		} finally {
			// The cursor is closed even when one of the getters or the recurrence lookup throws.
			if (cursor != null) {
				cursor.close();
			}
		}

		return (null);
	}
}
