/*
 * Callback that overwrites an existing changelog row, found by its NoteChangeId, with a new note
 * id, uid and change type by passing its fields to updateChange on the database given to doDbWork.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class NoteChangelogDbManager$2
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        NoteChangelogDbManager.updateChange(db, changeId, noteId, uid, changeType);
        return null;
    }

    /**
     * Key of the row to overwrite, compared against NoteChangeId.
     */
    long changeId;

    long noteId;

    String uid;

    NoteChangelogDbManager$NoteChangeType changeType;

}
