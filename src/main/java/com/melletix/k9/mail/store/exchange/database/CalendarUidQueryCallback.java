/*
 * Looks up one calendar by UID. The caller sets the uid and calendars fields and then passes this
 * callback to LockableDatabase.execute. The query filters on CalendarUID, maps the first match
 * through CalendarDbManager.toCalendar and appends it to calendars, which stays unchanged when
 * nothing matches.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;

final class CalendarUidQueryCallback implements DbCallback {
    /**
     * Both fields are package-visible with no defaults. calendars must be non-null whenever a row
     * matches, and the raw ArrayList gives no type check on what is added.
     */
    ArrayList calendars;
    String uid;

    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws WrappedException, UnavailableStorageException {
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("Calendar");

            String query = "CalendarUID = ?";
            String[] queryArgs = {uid};
            cursor = queryBuilder.query(db, CalendarDbManager.columns, query, queryArgs, null, null, null);

            while (cursor.moveToNext()) {
                //Read calendar data from the cursor
                calendars.add(CalendarDbManager.toCalendar(db, cursor));
                break;   //only return first result
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }
}
