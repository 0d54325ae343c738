/*
 * Carries the arguments of one changelog insert and runs CalendarChangelogDbManager.insertChange
 * with them inside LockableDatabase.execute. The fields are final and set in the constructor, so
 * each instance performs exactly one insert with fixed values. No earlier rows are cleared here;
 * saveChange does that first with a separate callback.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class InsertChangeCallback implements DbCallback {
    final long calendarId;
    final String suid;
    final CalendarChangelogDbManager.CalendarChangeType changeType;

    InsertChangeCallback(long calendarId, String suid, CalendarChangelogDbManager.CalendarChangeType changeType) {
        this.calendarId = calendarId;
        this.suid = suid;
        this.changeType = changeType;
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        return insert(db);
    }

    public Void insert(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        CalendarChangelogDbManager.insertChange(db, calendarId, suid, changeType);
        return null;
    }
}
