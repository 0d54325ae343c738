/*
 * Keeps the links between an Exception record and its attendees in the ExceptionAttendies table.
 * Saving replaces the whole set: every existing link row of the exception is deleted, then each
 * attendee is saved through AttendeeDbManager and linked again. Loading gathers the linked
 * attendee ids and passes them to AttendeeDbManager to build the attendee objects.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Exception;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ExceptionAttendeesDbManager {

    private static final String[] exceptionAttendeesProjection = new String[] {
            "ExceptionAttendies.AttendeeId",
            "ExceptionAttendies.ExceptionId"};

    private static void insertExceptionAttendee(final SQLiteDatabase db, final Exception e, final Attendee at) {

        // The attendee is saved first, so the link row uses the id it holds after that save.
        AttendeeDbManager.saveAttendee(db, at);

        ContentValues values = new ContentValues();

        values.put("AttendeeId", at.getAttendeeId());
        values.put("ExceptionId", e.getExceptionId());

        db.insert("ExceptionAttendies",
                null/*not SQL nullColumnHack*/,
                values);
    }

    public static void saveExceptionAttendees(final SQLiteDatabase db, final Exception e) {
        // Deleting first means attendees dropped from the list lose their link, and saving the
        // same list twice does not create duplicate link rows.
        deleteExceptionAttendees(db, e);
        for(Attendee at : e.getExceptionAttendees()) {
            insertExceptionAttendee(db, e, at);
        }
    }

    public static ArrayList<Attendee> loadExceptionAttendees(final SQLiteDatabase db, final Exception e) {
        return AttendeeDbManager.getAttendeesByIds(db, queryAttendeeIds(db, e));
    }

    private static ArrayList<Long> queryAttendeeIds(final SQLiteDatabase db, final Exception e) {

        // A set drops duplicate attendee ids, but it also loses the row order of the cursor.
        Set<Long> r = new HashSet<Long>();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("ExceptionAttendies");

        Cursor cursor = qb.query(db, exceptionAttendeesProjection,
                "ExceptionId = ?",
                new String[] {"" + e.getExceptionId()},
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                r.add(cursor.getLong(0));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return new ArrayList<Long>(r);
    }

    public static final void deleteExceptionAttendees (final SQLiteDatabase db, final Exception e) {

        // Only link rows are removed; the attendee rows themselves stay in their own table.
        db.delete("ExceptionAttendies",
                "ExceptionAttendies.ExceptionId = ?",
                new String[] {""+e.getExceptionId()});

    }
}
