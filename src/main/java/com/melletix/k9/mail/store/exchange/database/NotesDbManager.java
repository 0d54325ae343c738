/*
 * Stores Exchange notes in the local SQLite database and reads them back. Each write or load wraps
 * its SQL in an anonymous DbCallback run through LockableDatabase.execute. Writes keep the
 * NoteCategories rows, and when asked the NoteChangelog rows, in step with the Note row. saveNote
 * picks insert or update by looking the note up first by UID and then by its id, and the update
 * and delete paths re-resolve the stored id from the UID before touching the table. Notes map to
 * rows through toContentValues and back through cursorToNote, which depends on the column order of
 * noteColumns.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NoteChangelogDbManager$NoteChangeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesDbManager {
    /**
     * Projection used by every query here. cursorToNote reads these columns by position, so the
     * order of this array must stay in step with its indexes.
     */
    public final static String[] noteColumns = { "Note.NoteId", "Note.Body", "Note.Subject",
            "Note.MessageClass", "Note.LastModifiedDate", "Note.Uid", "Note.FolderId" };

    /**
     * Adds a new Note row. Being static synchronized, it holds the NotesDbManager class lock while
     * it runs, as do the other synchronized helpers.
     */
    private static synchronized void insertNote(LockableDatabase database, final Note newNote,
            final boolean insertChange) throws UnavailableStorageException {
        database.execute(true, new DbCallback<Void>() {
            final Note note = newNote;
            final boolean notifyChangelog = insertChange;

            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return insertNoteInDb(db);
            }

            private Void insertNoteInDb(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                // NoteId is not among the content values, so SQLite assigns the key. The returned
                // row id is written back to the note before its categories are saved, so the
                // category rows and changelog entry use the new id.
                long noteId = db.insert("Note", null, toContentValues(note));
                note.setNoteId(noteId);
                NoteCategoriesDbManager.saveNoteCategories(db, note);
                // The INSERTED entry, with the new id and the note's UID, is written only when the
                // caller asked for it.
                if (notifyChangelog) {
                    NoteChangelogDbManager.saveChange(db, note.getNoteId(), note.getUid(),
                            NoteChangelogDbManager$NoteChangeType.INSERTED);
                }
                return null;
            }
        });

    }

    /**
     * Rewrites a stored note by its id, first adopting the id stored for the note's UID if one is
     * found.
     */
    private static synchronized void updateNote(LockableDatabase database, final Note newNote,
            final boolean insertChange) throws UnavailableStorageException {
        database.execute(true, new DbCallback<Void>() {
            final Note note = newNote;
            final boolean notifyChangelog = insertChange;

            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return updateNoteInDb(db);
            }

            private Void updateNoteInDb(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                // findExistingNote matches on UID. The stored id is copied only when it is
                // positive; otherwise the note keeps the id the caller gave it.
                Note existingNote = findExistingNote(db, note);
                if (existingNote.getNoteId() > 0) {
                    note.setNoteId(existingNote.getNoteId());
                }
                // Rewrites every mapped column of the row with that id. The key itself is not in
                // the values and is left as it is.
                db.update("Note", toContentValues(note), "Note.NoteId = ?", new String[] { ""
                        + note.getNoteId() });

                // Removes the old category links and resets the in-memory category ids to -1, so
                // the save that follows writes them again as new rows.
                clearNoteCategories(db, note);

                NoteCategoriesDbManager.saveNoteCategories(db, note);
                if (notifyChangelog) {
                    NoteChangelogDbManager.saveChange(db, note.getNoteId(), note.getUid(),
                            NoteChangelogDbManager$NoteChangeType.UPDATED);
                }
                return null;
            }
        });

    }

    /**
     * Same steps as updateNote: resolve the stored id through the UID, rewrite the row, replace
     * its categories and optionally log an UPDATED change.
     */
    private static synchronized void updateNoteByUid(LockableDatabase database,
            final Note newNote, final boolean insertChange) throws UnavailableStorageException {
        database.execute(true, new DbCallback<Void>() {
            final Note note = newNote;
            final boolean notifyChangelog = insertChange;

            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return updateNoteByUidInDb(db);
            }

            private Void updateNoteByUidInDb(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                Note existingNote = findExistingNote(db, note);
                if (existingNote.getNoteId() > 0) {
                    note.setNoteId(existingNote.getNoteId());
                }
                db.update("Note", toContentValues(note), "Note.NoteId = ?", new String[] { ""
                        + note.getNoteId() });

                clearNoteCategories(db, note);

                NoteCategoriesDbManager.saveNoteCategories(db, note);
                if (notifyChangelog) {
                    NoteChangelogDbManager.saveChange(db, note.getNoteId(), note.getUid(),
                            NoteChangelogDbManager$NoteChangeType.UPDATED);
                }
                return null;
            }
        });

    }

    /**
     * Removes a note together with its category links. The stored id is resolved from the UID
     * first, so a note known only by UID still reaches the local row.
     */
    public static synchronized void deleteNote(LockableDatabase database, final Note newNote,
            final boolean insertChange) throws UnavailableStorageException {
        database.execute(true, new DbCallback<Void>() {
            final Note note = newNote;
            final boolean notifyChangelog = insertChange;

            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return deleteNoteInDb(db);
            }

            private Void deleteNoteInDb(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                Note existingNote = findExistingNote(db, note);
                if (existingNote.getNoteId() > 0) {
                    note.setNoteId(existingNote.getNoteId());
                }
                // delete from the NoteCategories table
                NoteCategoriesDbManager.deleteNoteCategories(db, note);
                // delete from the Note table
                db.delete("Note", "Note.NoteId = ?",
                        new String[] { "" + note.getNoteId() });
                // The DELETED entry uses the id and UID still held on the in-memory note after its
                // row is gone.
                if (notifyChangelog) {
                    NoteChangelogDbManager.saveChange(db, note.getNoteId(), note.getUid(),
                            NoteChangelogDbManager$NoteChangeType.DELETED);
                }
                return null;
            }
        });

    }

    /**
     * Chooses how to persist a note, in this order. A UID that is already stored means an update
     * through the UID; otherwise an id of -1 marks a new note to insert, and any other id is
     * updated in place. For example, a note with UID "a" that is not stored and id -1 is inserted,
     * while the same note saved again is found by UID and updated.
     */
    public static void saveNote(LockableDatabase database, Note note, boolean notifyChangelog)
            throws UnavailableStorageException {

        // The null check comes first because getNoteByUid concatenates the UID into its argument
        // and would otherwise search for the text "null".
        if (note.getUid() != null && getNoteByUid(database, note.getUid()) != null) {
            updateNoteByUid(database, note, notifyChangelog);
        } else if (note.getNoteId() == -1) {
            insertNote(database, note, notifyChangelog);
        } else {
            updateNote(database, note, notifyChangelog);
        }
    }

    /**
     * Saves each note in list order, with a separate lookup and database call per note. An
     * exception on one note ends the loop before the later notes.
     */
    public static void saveNotes(LockableDatabase database, List<Note> notes, boolean notifyChangelog)
            throws UnavailableStorageException {
        for (Note note : notes) {
            saveNote(database, note, notifyChangelog);
        }
    }

    /**
     * Saves Notes identified by UID present locally.
     * @param remoteNotes list of notes with modified attributes
     */
    public static void updateNotes(LockableDatabase database, ArrayList<Note> remoteNotes,
            boolean notifyChangelog) throws UnavailableStorageException {
        // Null entries are skipped. Every other note goes through the UID-based update even when
        // its UID is not stored locally, in which case the note's own id decides which row is
        // rewritten.
        for (Note remoteNote : remoteNotes) {
            if (remoteNote != null) {
                updateNoteByUid(database, remoteNote, notifyChangelog);
            }
        }
    }

    /**
     * Delete notes which have the given UIDs.
     * @param uids list of uids of notes to be deleted
     */
    public static void deleteNotesByUid(LockableDatabase database, ArrayList<String> uids,
            boolean notifyChangelog) throws UnavailableStorageException {
        // Each UID is looked up separately and unknown UIDs are ignored. A repeated UID finds
        // nothing the second time and is skipped.
        for (String uid : uids) {
            Note note = getNoteByUid(database, uid);
            if (note != null) {
                deleteNote(database, note, notifyChangelog);
            }
        }
    }

    /**
     * Loads one note by its primary key, or returns null when no row has that id.
     */
    public static synchronized Note getNoteById(LockableDatabase database, final long id)
            throws UnavailableStorageException {
        // The callback builds a list because execute hands back whatever the callback returns;
        // only the first matching row is read.
        List<Note> notes = database.execute(true, new DbCallback<List<Note>>() {
            final long noteId = id;

            @Override
            public List<Note> doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return queryNoteById(db);
            }

            private List<Note> queryNoteById(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                List<Note> list = new ArrayList<Note>();
                Cursor cursor = null;

                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("Note");

                    cursor = builder.query(db, noteColumns, "Note.NoteId = ?", new String[] { ""
                            + noteId }, null, null, null);

                    if (cursor.moveToNext()) {
                        Note note = cursorToNote(db, cursor);
                        list.add(note);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }
        });
        // An empty list means no row matched, which callers see as null.
        return notes.size() > 0 ? notes.get(0) : null;
    }

    /**
     * Looks up a note by UID and returns the first match or null. saveNote and deleteNotesByUid
     * use it to decide whether a note exists locally.
     */
    private static synchronized Note getNoteByUid(LockableDatabase database, final String uidValue)
            throws UnavailableStorageException {
        List<Note> notes = database.execute(true, new DbCallback<List<Note>>() {
            final String uid = uidValue;

            @Override
            public List<Note> doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return queryNoteByUid(db);
            }

            private List<Note> queryNoteByUid(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                List<Note> list = new ArrayList<Note>();
                Cursor cursor = null;

                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("Note");

                    cursor = builder.query(db, noteColumns, "Note.Uid = ?",
                            new String[] { "" + uid }, null, null, null);

                    if (cursor.moveToNext()) {
                        Note note = cursorToNote(db, cursor);
                        list.add(note);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }
        });
        return notes.size() > 0 ? notes.get(0) : null;
    }

    /**
     * Runs on a handle the caller already holds inside a callback. It returns the stored note with
     * the same UID, or a newly constructed Note when none matches, never null, so callers test its
     * id rather than null.
     */
    static Note findExistingNote(SQLiteDatabase db, Note note) {
        Cursor cursor = null;
        Note existingNote = new Note();

        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("Note");

            cursor = builder.query(db, noteColumns, "Note.Uid = ?",
                    new String[] { "" + note.getUid() }, null, null, null);

            if (cursor.moveToNext()) {
                // The stored note is fully loaded, categories included, though the callers in this
                // class use only its id.
                existingNote = cursorToNote(db, cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return existingNote;
    }

    /**
     * Returns notes whose body or subject contains the text, newest LastModifiedDate first. A null
     * text drops the filter and returns every note.
     */
    public static synchronized List<Note> searchNotes(LockableDatabase database, final String text)
            throws UnavailableStorageException {
        return database.execute(true, new DbCallback<List<Note>>() {
            final String searchText = text;

            @Override
            public List<Note> doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return searchNotesInDb(db);
            }

            private List<Note> searchNotesInDb(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                Cursor cursor = null;
                ArrayList<Note> list = new ArrayList<Note>();
                String condition = null;
                String[] conditionArguments = null;

                if (searchText != null) {
                    condition = "Note.Body like ? or Note.Subject like ?";
                    // The text is wrapped in % on both sides for a substring match; for example,
                    // "lunch" becomes "%lunch%". SQLite LIKE compares ASCII letters without regard
                    // to case.
                    conditionArguments = new String[] { "%" + searchText + "%",
                            "%" + searchText + "%" };
                }

                try {
                    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                    builder.setTables("Note");

                    cursor = builder.query(db, noteColumns, condition, conditionArguments, null,
                            null, "Note.LastModifiedDate DESC");

                    while (cursor.moveToNext()) {
                        Note note = cursorToNote(db, cursor);
                        list.add(note);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return list;
            }
        });
    }

    /**
     * Deletes the note's category link rows and marks each in-memory category with id -1, so a
     * later save treats them as unsaved. The note's category list must not be null.
     */
    static void clearNoteCategories(SQLiteDatabase db, Note note) {
        NoteCategoriesDbManager.deleteNoteCategories(db, note);

        for (Category category : note.getNoteCategories()) {
            category.setCategoryId(-1);
        }
    }

    /**
     * Builds a Note from the current cursor row using the positions of noteColumns. It then loads
     * the note's categories, which runs a further query for every note read.
     */
    private static Note cursorToNote(SQLiteDatabase db, Cursor cursor) {
        Note note = new Note();
        note.setNoteId(cursor.getInt(0));
        note.setBody(cursor.getString(1));
        note.setSubject(cursor.getString(2));
        note.setMessageClass(cursor.getString(3));
        // LastModifiedDate is stored as milliseconds since the epoch, matching what
        // toContentValues writes.
        note.setLastModifiedDate(new Date(cursor.getLong(4)));
        note.setUid(cursor.getString(5));
        note.setFolderId(cursor.getString(6));
        note.setNoteCategories(NoteCategoriesDbManager.loadCategories(db, note));
        return note;
    }

    /**
     * Maps a note to Note columns without NoteId, so the same values serve insert, where SQLite
     * assigns the key, and update, where the key is left alone. The last modified date must not be
     * null.
     */
    static ContentValues toContentValues(Note note) {
        ContentValues values = new ContentValues();
        values.put("Subject", note.getSubject());
        values.put("Body", note.getBody());
        values.put("LastModifiedDate", note.getLastModifiedDate().getTime());
        values.put("MessageClass", note.getMessageClass());
        values.put("Uid", note.getUid());
        values.put("FolderId", note.getFolderId());
        return values;
    }

    /**
     * Empties the note tables in one callback, removing category links and changelog rows before
     * the notes themselves.
     */
    public static void deleteAllNotes(LockableDatabase database) throws UnavailableStorageException {
        database.execute(true, new DbCallback<Void>() {

            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
                return clearAllTables(db);
            }

            private Void clearAllTables(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                db.execSQL("DELETE FROM NoteCategories");
                db.execSQL("DELETE FROM NoteChangelog");
                db.execSQL("DELETE FROM Note");
                return null;
            }
        });
    }
}
