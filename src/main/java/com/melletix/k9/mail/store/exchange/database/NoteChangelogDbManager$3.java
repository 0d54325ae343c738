/*
 * Callback that removes the single changelog row whose NoteChangeId equals changeId by calling
 * deleteChange on the database given to doDbWork.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class NoteChangelogDbManager$3
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        NoteChangelogDbManager.deleteChange(db, changeId);
        return null;
    }

    /**
     * A change id, not a note id; deleteChangesForNote is the per-note variant.
     */
    long changeId;

}
