/*
 * Callback that moves the changelog into a list the caller supplies: drainChanges creates the
 * list, runs this callback with write access and returns the list after execute finishes. Each row
 * with a nonnegative NoteId is turned into a NoteChange, and that note's rows are deleted as the
 * row is read.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.NoteChange;

import java.util.ArrayList;

final class NoteChangelogDbManager$6
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("NoteChangelog");
            // The NoteId>=0 filter leaves rows with a negative note id in the table.
            cursor = queryBuilder.query(db, NoteChangelogDbManager.columns, "NoteId>=0", null, null, null, null);

            while(cursor.moveToNext())
            {
                // Collect the change and remove it from the changelog
                NoteChange change = new NoteChange(cursor);
                // Deletes by note id, not by change id, so every row for that note is removed; for
                // example, two rows for note 7 both go when the first is read.
                db.execSQL("DELETE FROM NoteChangelog WHERE NoteId="+change.getNoteId()+";");
                changes.add(change);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * drainChanges owns this list and reads it only after execute returns.
     */
    final ArrayList changes;

    NoteChangelogDbManager$6(ArrayList changes)
    {
        this.changes = changes;
    }

}
