/*
 * Keeps the CalendarChangelog table, a queue of pending calendar changes. Each row holds a
 * calendar id, a server id and a change type stored as the enum's ordinal. Most operations come in
 * two forms: one takes an open SQLiteDatabase and runs the SQL directly, and the other takes a
 * LockableDatabase and wraps the same work in a DbCallback passed to execute. saveChange clears a
 * calendar's earlier rows before logging the new one, and drainChanges reads and empties the queue
 * in one callback.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.CalendarChange;

import java.util.ArrayList;

public class CalendarChangelogDbManager {

	/**
	 * Values are stored by ordinal (INSERTED 0, UPDATED 1, DELETED 2), so reordering or adding
	 * constants changes how stored rows read back.
	 */
	public enum CalendarChangeType {
		INSERTED,
		UPDATED,
		DELETED
	}

	/**
	 * Column order matters because the methods address columns by index. Index 0 is the row id
	 * used by updateChange and deleteChange, and index 1 is the calendar id used by
	 * deleteChangesByCalendar.
	 */
	public static final String[] columns = { "CalendarChangeId",
			"CalendarId", "SUID", "ChangeType" };

	public static void saveChange(SQLiteDatabase database, long calendarId, String suid, CalendarChangeType type) {
		// Ids of zero or below are ignored. Removing earlier rows first leaves at most one pending
		// row per calendar. For example, if an entry that was never synced is deleted, its pending
		// INSERTED row is removed too, so nothing at all is left to send.
		if(calendarId > 0) {
			deleteChangesByCalendar(database, calendarId);
			
			// An entry without a server id was never synced: its deletion is dropped, anything else counts as an insert
			if(suid == null || suid.isEmpty()) {
				if(type == CalendarChangeType.DELETED) {
					return;
				}
				type = CalendarChangeType.INSERTED;
			}
			
			insertChange(database, calendarId, suid, type);
		}
	}
	
	/**
	 * Follows the same rules as the SQLiteDatabase form, but the delete and the insert each go
	 * through their own execute call.
	 */
	public static void saveChange(LockableDatabase db, long calendarId, String suid, CalendarChangeType type) throws UnavailableStorageException {
		if(calendarId > 0) {
			deleteChangesByCalendar(db, calendarId);
			
			// An entry without a server id was never synced: its deletion is dropped, anything else counts as an insert
			if(suid == null || suid.isEmpty()) {
				if(type == CalendarChangeType.DELETED) {
					return;
				}
				type = CalendarChangeType.INSERTED;
			}
			
			insertChange(db, calendarId, suid, type);
		}
	}

	public static void insertChange(SQLiteDatabase database, long calendarId, String suid, CalendarChangeType type) {
		ContentValues values = new ContentValues();
		values.put(columns[1], calendarId);
		values.put(columns[2], suid);
		values.put(columns[3], type.ordinal());
		database.insert("CalendarChangelog", null, values);
	}
	
	public static void insertChange(LockableDatabase db, long calendarId, String suid, CalendarChangeType type) throws UnavailableStorageException {
		db.execute(true, new InsertChangeCallback(calendarId, suid, type));
	}

	public static void updateChange(SQLiteDatabase database, long changeId, long calendarId, String suid, CalendarChangeType type) {
		ContentValues values = new ContentValues();
		values.put(columns[1], calendarId);
		values.put(columns[2], suid);
		values.put(columns[3], type.ordinal());
		database.update("CalendarChangelog", values, columns[0] + " = ?", new String[] { String.valueOf(changeId) });
	}

	public static void deleteChange(SQLiteDatabase database, long changeId) {
		database.delete("CalendarChangelog", columns[0] + " = ?", new String[] { String.valueOf(changeId) });
	}
	
	/**
	 * The callback has no constructor argument, so changeId is assigned on it before execute runs
	 * it.
	 */
	public static void deleteChange(LockableDatabase db, long changeId) throws UnavailableStorageException {
		DeleteChangeCallback callback = new DeleteChangeCallback();
		callback.changeId = changeId;
		db.execute(true, callback);
	}

	public static void deleteChangesByCalendar(SQLiteDatabase database, long calendarId) {
		database.delete("CalendarChangelog", columns[1] + " = ?", new String[] { String.valueOf(calendarId) });
	}
	
	public static void deleteChangesByCalendar(LockableDatabase db, long calendarId) throws UnavailableStorageException {
		db.execute(true, new DeleteByCalendarCallback(calendarId));
	}

	/**
	 * The callback fills the list passed here in place; the list is empty when nothing is logged.
	 */
	public static ArrayList<CalendarChange> drainChanges(LockableDatabase db) throws UnavailableStorageException {
		ArrayList<CalendarChange> changes = new ArrayList<CalendarChange>();
		db.execute(true, new CollectAndDeleteCallback(changes));
		return changes;
	}
}
