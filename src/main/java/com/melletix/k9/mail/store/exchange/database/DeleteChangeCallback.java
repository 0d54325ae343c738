/*
 * Deletes one calendar changelog row, chosen by its row id, through LockableDatabase.execute.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class DeleteChangeCallback implements DbCallback {
    /**
     * Must be assigned before execute runs the callback, since the class has no constructor that
     * sets it.
     */
    long changeId;

    @Override
    public Object doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        return delete(db);
    }

    public Void delete(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        CalendarChangelogDbManager.deleteChange(db, changeId);
        return null;
    }
}
