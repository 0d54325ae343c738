/*
 * Writes, lists and removes entries in the ContactsChangelog table, each recording a contact id
 * and a change type stored as the enum's ordinal. Unlike the calendar queue, getChanges only
 * reads. Rows stay until deleteChange removes each one by its Id.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.ContactChange;

import java.util.ArrayList;

public class ContactChangelogDbManager {

	/**
	 * Stored by ordinal (INSERTED 0, UPDATED 1, DELETED 2), so the order of the constants must not
	 * change.
	 */
	public enum ContactChangeType {
		INSERTED,
		UPDATED,
		DELETED
	}

	public static final String[] columns = { "Id",
		"ContactId", "ChangeType" };
	
	/**
	 * No earlier rows for the contact are removed, so one contact can collect several entries.
	 */
	public static void insertChange(SQLiteDatabase database, long contactId, ContactChangeType type) {
		ContentValues values = new ContentValues();
		values.put(columns[1], contactId);
		values.put(columns[2], type.ordinal());
		database.insert("ContactsChangelog", null, values);
	}
	
	public static void deleteChange(SQLiteDatabase database, long id) {
		database.delete("ContactsChangelog", columns[0] + " = ?", new String[] { String.valueOf(id) });
	}
	
	public static ArrayList<ContactChange> getChanges(SQLiteDatabase database) {
		ArrayList<ContactChange> changes = new ArrayList<ContactChange>();
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables("ContactsChangelog");
			cursor = qBuilder.query(database, columns, null, null, null, null, null);
			// Returns an empty list when the table is empty.
			while (cursor.moveToNext()) {
				changes.add(new ContactChange(cursor));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return changes;
	}
}
