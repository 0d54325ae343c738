/*
 * Removes all stored tasks, their category links and their change log in one database callback
 * that keeps no state and returns null when done.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class ClearTasksCallback implements LockableDatabase.DbCallback<Void> {

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        db.execSQL("DELETE FROM TaskChangelog");
        db.execSQL("DELETE FROM TaskCategories");
        db.execSQL("DELETE FROM Task");

        return null;
    }
}
