/*
 * Counts the rows of the Calendar table by selecting every row with the shared
 * CalendarDbManager.columns projection and stores the number in the static
 * CalendarDbManager.count. CalendarDbManager.commit runs it through LockableDatabase.execute, and
 * the callback itself returns null.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class CalendarCountCallback implements DbCallback {
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws WrappedException, UnavailableStorageException {
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Calendar");
            cursor = queryBuilder.query(db, CalendarDbManager.columns, null, null, null, null, null);
            // count is a static field, so each run overwrites the value left by the previous one.
            CalendarDbManager.count = cursor.getCount();
            cursor.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
