/*
 * A DbCallback that removes one row from the recurrence table, keyed by the id of the Recurrence
 * held in its field. The field must be set before the callback is run.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Recurrence;

/**
 * Deletes a recurrence from the Recurrence table.
 */
final class DeleteRecurrenceCallback implements DbCallback<Void> {
    Recurrence recurrence;

    @Override
    public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        return deleteRecurrenceInDb(db);
    }

    public Void deleteRecurrenceInDb(SQLiteDatabase db) throws WrappedException,
            UnavailableStorageException {
        // The id is turned into a string argument. With a null recurrence the key falls back to
        // -1, so the same delete statement is issued either way.
        db.delete(
                RecurrenceDbManager.tableName,
                "RecurrenceId = ?",
                new String[] { ""
                        + (recurrence != null ? recurrence.getRecurrenceId()
                                : -1L) });
        return null;
    }
}
