/*
 * Reads one change-log row from a Cursor into a record of change id, note id, note uid and change
 * type that has getters but no setters.
 */
package com.melletix.k9.mail.store.exchange.data;

import android.database.Cursor;

import com.melletix.k9.mail.store.exchange.database.NoteChangelogDbManager$NoteChangeType;

public class NoteChange {

    private long changeId;
    private long noteId;
    private String noteUid;

    private NoteChangelogDbManager$NoteChangeType changeType;

    public long getNoteId() {
        return noteId;
    }

    public String getNoteUid() {
        return noteUid;
    }

    public NoteChangelogDbManager$NoteChangeType getChangeType() {
        return changeType;
    }

    /**
     * Expects columns 0 to 3 in that order; column 3 holds an enum ordinal, so 0 maps to the first
     * NoteChangelogDbManager$NoteChangeType constant, and a value outside the constant range
     * throws ArrayIndexOutOfBoundsException.
     */
    public NoteChange(Cursor cursor) {
        changeId = cursor.getLong(0);
        noteId = cursor.getLong(1);
        noteUid = cursor.getString(2);
        int type = cursor.getInt(3);
        changeType = NoteChangelogDbManager$NoteChangeType.values()[type];
    }

}
