/*
 * Reads all changelog rows for one calendar inside LockableDatabase.execute, without deleting
 * them. doDbWork runs loadChanges, which builds a fresh list, and then returns that list. As a
 * result, execute's result is the list rather than the null that loadChanges returns.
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

final class LoadChangesCallback implements DbCallback {
    /**
     * Must be set before execution, since the query matches rows whose CalendarId equals it.
     */
    long calendarId;
    private ArrayList<CalendarChange> changes;

    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        loadChanges(db);
        return changes;
    }

    public Void loadChanges(SQLiteDatabase database) throws WrappedException, UnavailableStorageException {
        // A new list is created on every run, so reusing an instance does not carry over earlier
        // results.
        changes = new ArrayList<CalendarChange>();
        Cursor cursor = null;

        try {
            SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
            qBuilder.setTables("CalendarChangelog");
            cursor = qBuilder.query(database,
                    CalendarChangelogDbManager.columns, "CalendarId = ?", new String[] { ""
                            + calendarId }, null, null, null);
            while (cursor.moveToNext()) {
                changes.add(new CalendarChange(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
