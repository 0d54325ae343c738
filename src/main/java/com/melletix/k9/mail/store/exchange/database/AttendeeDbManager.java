/*
 * Saves, deletes and loads rows of the Attendee table for Attendee objects. saveAttendee picks
 * insert or update from the object's id and stores the new id back after an insert.
 * getAttendeesByIds rebuilds objects from a list of ids, reading columns by their position in the
 * columns array.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.exchange.data.Attendee;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the Attendee table. An attendee id of -1 marks one without a row.
 */
public class AttendeeDbManager {

    /**
     * getAttendeesByIds reads these columns by position, 0 to 4, so reordering this array needs
     * the same change there.
     */
    private static final String[] columns = { "AttendeeId", "Email", "Name", "AttendeeStatus", "AttendeeType" };

    public static void saveAttendee(SQLiteDatabase db, Attendee attendee) {
        ContentValues values = new ContentValues();
        values.put("Email", attendee.getEmail());
        values.put("Name", attendee.getName());
        values.put("AttendeeStatus", attendee.getAttendeeStatus());
        values.put("AttendeeType", attendee.getAttendeeType());
        if (attendee.getAttendeeId() == -1) {
            // SQLiteDatabase.insert returns -1 when the insert fails, so a failed insert leaves
            // the id at -1 and the next save tries another insert.
            attendee.setAttendeeId(db.insert("Attendee", null, values));
        } else {
            db.update("Attendee", values, "AttendeeId = ?", new String[] { "" + attendee.getAttendeeId() });
        }
    }

    public static void deleteAttendee(SQLiteDatabase db, Attendee attendee) {
        db.delete("Attendee", "AttendeeId = ?", new String[] { "" + attendee.getAttendeeId() });
    }

    public static ArrayList<Attendee> getAttendeesByIds(SQLiteDatabase db, List<Long> ids) {
        ArrayList<Attendee> attendees = new ArrayList<Attendee>();
        // Runs one query per id, in list order. Ids with no row are skipped, so the result can be
        // shorter than the input, and a repeated id yields a repeated attendee.
        for (Long id : ids) {
            Cursor cursor = db.query("Attendee", columns, "AttendeeId = ?", new String[] { "" + id }, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    Attendee attendee = new Attendee();
                    attendee.setAttendeeId(cursor.getLong(0));
                    attendee.setEmail(cursor.getString(1));
                    attendee.setName(cursor.getString(2));
                    attendee.setAttendeeStatus(cursor.getInt(3));
                    attendee.setAttendeeType(cursor.getInt(4));
                    attendees.add(attendee);
                }
            } finally {
                cursor.close();
            }
        }
        return attendees;
    }
}
