package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.NoteChange;

import java.util.ArrayList;

/**
 * Data Access Object for the NoteChangelog DB table. Manages the
 * NoteChangelog DB table by providing methods to read and write
 * to the table.
 */
public class NoteChangelogDbManager
{
    /**
     * insertChange, updateChange and the delete methods pick columns by index (0 is the change id,
     * 1 the note id, 2 the uid, 3 the type), so reordering this array changes which column each
     * write touches.
     */
    public static final String[] columns = {
            "NoteChangeId",
            "NoteId",
            "Uid",
            "ChangeType"
    };

    /**
     * Saves a new note change into the Note Changelog Db.
     *
     * @param noteId The NoteId edited by the change.
     * @param uid UUID of the note if one already exists, null if
     *            the changed note was created.
     */
    public static void saveChange(SQLiteDatabase db, long noteId, String uid, NoteChangelogDbManager$NoteChangeType noteChangeType)
    {
        // Any changes made on this note need to be reset in the Changelog.
        // Only the most recent change for a Note can persist in the Changelog.
        if(noteId > 0)
            deleteChangesForNote(db, noteId);
        else
            return;

        // Determine the note's Change Type
        if(uid == null || uid.isEmpty())
        {
            // There is no Exchange UUID for the Note
            if(noteChangeType == NoteChangelogDbManager$NoteChangeType.DELETED)
                return; // No need to delete from the Changelog anything that was never synced to Exchange
            else
                noteChangeType = NoteChangelogDbManager$NoteChangeType.INSERTED;
        }

        // At most one row per note remains. Any change to a note without a uid is stored as
        // INSERTED, whatever type was passed.
        insertChange(db, noteId, uid, noteChangeType);
    }


    // Saves a change through the lockable database
    public static synchronized void saveChange(LockableDatabase db, long noteId, String uid, NoteChangelogDbManager$NoteChangeType noteChangeType)
            throws UnavailableStorageException
    {
        // Any changes made on this note need to be reset in the Changelog.
        // Only the most recent change for a Note can persist in the Changelog.
        if(noteId > 0)
            deleteChange(db, noteId);
        else
            return;


        // Determine the note's Change Type
        if(uid == null || uid.isEmpty())
        {
            // There is no Exchange UUID for the Note
            if(noteChangeType == NoteChangelogDbManager$NoteChangeType.DELETED)
                return; // No need to delete from the Changelog anything that was never synced to Exchange
            else
                noteChangeType = NoteChangelogDbManager$NoteChangeType.INSERTED;
        }

        insertChange(db, noteId, uid, noteChangeType);
    }

    // Inserts a change into the changelog
    public static void insertChange(SQLiteDatabase db, long noteId, String uid, NoteChangelogDbManager$NoteChangeType noteChangeType)
    {   
        // Insert the row
        ContentValues values = new ContentValues();
        values.put(columns[1], noteId);
        values.put(columns[2], uid);
        // The type is stored by its ordinal position, so INSERTED is 0, UPDATED is 1 and DELETED
        // is 2.
        values.put(columns[3], noteChangeType.ordinal());

        db.insert("NoteChangelog", null, values);
    }

    // Inserts a change through the lockable database
    public static synchronized void insertChange(LockableDatabase db,
                                                 final long noteId,
                                                 final String uid,
                                                 final NoteChangelogDbManager$NoteChangeType noteChangeType)
            throws UnavailableStorageException
    {
        // static synchronized locks the class, so this does not overlap the other synchronized
        // methods here.
        db.execute(true, new NoteChangelogDbManager$1(noteId, uid, noteChangeType));
    }


    public static void updateChange(SQLiteDatabase db, long changeId, long noteId, String uid, NoteChangelogDbManager$NoteChangeType noteChangeType)
    {
        ContentValues values = new ContentValues();
        values.put(columns[1], noteId);
        values.put(columns[2], uid);
        values.put(columns[3], noteChangeType.ordinal());

        // Overwrites note id, uid and type of the row with this change id. A null uid is written
        // as is.
        db.update("NoteChangelog", values, columns[0]+" = ?", new String[]{String.valueOf(changeId)});
    }

    // Deletes a single change by its change id
    public static void deleteChange(SQLiteDatabase db, long changeId)
    {
        // Matches on NoteChangeId, not NoteId. Use deleteChangesForNote to clear a note's rows.
        db.delete("NoteChangelog", columns[0]+" = ?", new String[]{String.valueOf(changeId)});
    }

    public static void deleteChangesForNote(SQLiteDatabase db, long noteId)
    {
        // Removes every row for the note, whatever its type.
        db.delete("NoteChangelog", columns[1]+" = ?", new String[]{String.valueOf(noteId)});
    }

    // Deletes all changes of a note through the lockable database
    public static synchronized void deleteChange(LockableDatabase db, final long noteId)
            throws UnavailableStorageException
    {
        db.execute(true, new NoteChangelogDbManager$4(noteId));
    }

    // Loads all the changes and removes them from the changelog
    public static synchronized ArrayList<NoteChange> drainChanges(LockableDatabase db) throws UnavailableStorageException
    {
        final ArrayList<NoteChange> changes = new ArrayList<NoteChange>();

        // The callback fills this list in place. If the table has no matching rows, an empty list
        // is returned.
        db.execute(true, new NoteChangelogDbManager$6(changes));

        return changes;
    }

}
