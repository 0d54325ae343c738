/*
 * Removes one calendar-to-exception link from CalendarExceptions inside a LockableDatabase
 * callback, matching both the calendar id and the exception id. Only the link row is removed; the
 * exception record itself is left in place.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Exception;

final class DeleteExceptionCallback implements DbCallback {
    /**
     * Both calendar and exception must be assigned, and non-null, before execution, because delete
     * reads the id of each.
     */
    Calendar calendar;
    Exception exception;

    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        return delete(db);
    }

    public Void delete(SQLiteDatabase database) throws WrappedException, UnavailableStorageException {
        database
                .delete(
                        "CalendarExceptions",
                        "CalendarExceptions.Calendarid = ?"
                                + " AND CalendarExceptions.ExceptionId = ?", new String[] {
                                "" + calendar.getCalendarId(),
                                "" + exception.getExceptionId() });
        return null;
    }
}
