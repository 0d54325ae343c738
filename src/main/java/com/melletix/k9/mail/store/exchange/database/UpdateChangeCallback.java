/*
 * Rewrites one changelog row, found by changeId, with a new calendar id, server id and change type
 * by calling CalendarChangelogDbManager.updateChange inside LockableDatabase.execute. All four
 * fields are plain and must be set before the callback runs. changeType must also be non-null,
 * since its ordinal is stored.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class UpdateChangeCallback implements DbCallback {
    long calendarId;
    String suid;
    CalendarChangelogDbManager.CalendarChangeType changeType;
    long changeId;

    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        return update(db);
    }

    public Void update(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        CalendarChangelogDbManager.updateChange(db, changeId, calendarId, suid, changeType);
        return null;
    }
}
