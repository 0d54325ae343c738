/*
 * Callback that deletes every changelog row for one note; saveChange(LockableDatabase, ...) runs
 * it through deleteChange before it inserts, so a save replaces any earlier entries for that note.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class NoteChangelogDbManager$4
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        NoteChangelogDbManager.deleteChangesForNote(db, noteId);
        return null;
    }

    final long noteId;

    NoteChangelogDbManager$4(long noteId)
    {
        this.noteId = noteId;
    }

}
