/*
 * Callback that inserts one changelog row through LockableDatabase.execute, which
 * insertChange(LockableDatabase, ...) calls with write access; the constructor stores the
 * arguments in fields, and doDbWork passes them to the SQLiteDatabase overload of insertChange.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class NoteChangelogDbManager$1
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        NoteChangelogDbManager.insertChange(db, noteId, uid, changeType);
        // Returns null because insertChange does not use the result of execute.
        return null;
    }

    final long noteId;

    final String uid;

    final NoteChangelogDbManager$NoteChangeType changeType;

    NoteChangelogDbManager$1(long noteId, String uid, NoteChangelogDbManager$NoteChangeType changeType)
    {
        this.noteId = noteId;
        this.uid = uid;
        this.changeType = changeType;
    }

}
