/*
 * Runs CalendarChangelogDbManager.deleteChangesByCalendar for a fixed calendar id inside
 * LockableDatabase.execute, removing every changelog row for that calendar.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class DeleteByCalendarCallback implements DbCallback {
    DeleteByCalendarCallback(long calendarId) { this.calendarId = calendarId; }

    final long calendarId;
    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        // Always returns null; the delete is the callback's only effect.
        return deleteByCalendar(db);
    }
    public Void deleteByCalendar(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        CalendarChangelogDbManager.deleteChangesByCalendar(db, calendarId);
        return null;
    }
}
