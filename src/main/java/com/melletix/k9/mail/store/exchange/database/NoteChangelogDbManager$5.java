/*
 * Callback that reads every changelog row whose NoteId equals noteId and builds a NoteChange from
 * each row. The query returns the columns in NoteChangelogDbManager.columns order. The cursor is
 * closed in a finally block, so it is released even when the query or building a NoteChange
 * throws.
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

final class NoteChangelogDbManager$5
        implements LockableDatabase.DbCallback
{
    @Override
    public Void doDbWork(SQLiteDatabase db)
            throws LockableDatabase.WrappedException, UnavailableStorageException
    {
        ArrayList<NoteChange> changes = new ArrayList<NoteChange>();
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("NoteChangelog");

            // The id is bound as a string argument, and an id with no rows leaves the list empty.
            cursor = queryBuilder.query(db, NoteChangelogDbManager.columns, "NoteId = ?",
                    new String[]{""+noteId}, null, null, null);

            while(cursor.moveToNext())
            {
                // Build the NoteChange object
                changes.add(new NoteChange(cursor));
            }
        } finally {
            // The cursor stays null if query throws before returning, so it is checked before
            // close.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    long noteId;

}
