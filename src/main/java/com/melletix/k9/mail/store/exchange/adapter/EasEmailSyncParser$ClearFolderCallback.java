/*
 * Holds a database callback that removes every Email row whose FolderId equals the id of the given
 * local folder. wipe runs it through the local store's LockableDatabase.execute.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

/**
 * Deletes all stored emails of a local folder.
 */
class EasEmailSyncParser$ClearFolderCallback implements LockableDatabase.DbCallback<Void> {
    final EasEmailSyncParser parser;
    final AbstractLocalMessageFolder lFolder;

    EasEmailSyncParser$ClearFolderCallback(EasEmailSyncParser parser, AbstractLocalMessageFolder lFolder) {
        this.parser = parser;
        this.lFolder = lFolder;
    }

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
        // Only rows of the Email table are removed. The callback returns null because the work has
        // no result value.
        db.execSQL("DELETE FROM Email WHERE FolderId=" + this.lFolder.getId());
        return null;
    }
}
