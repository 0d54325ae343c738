package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;

import java.util.ArrayList;

/**
 * Keeps the CalendarAttendies link rows between a calendar item and its attendees.
 */
public class CalendarAttendeesDbManager {

    /**
     * Replaces every link of the item; each attendee is saved first so its link has its id.
     */
    public static void saveAttendees(SQLiteDatabase db, Calendar calendar) {
        deleteAttendees(db, calendar);
        for (Attendee attendee : calendar.getCalendarAttendees()) {
            AttendeeDbManager.saveAttendee(db, attendee);
            ContentValues values = new ContentValues();
            values.put("AttendeeId", attendee.getAttendeeId());
            values.put("CalendarId", calendar.getCalendarId());
            db.insert("CalendarAttendies", null, values);
        }
    }

    public static ArrayList<Attendee> getAttendees(SQLiteDatabase db, Calendar calendar) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query("CalendarAttendies", new String[]{"AttendeeId"}, "CalendarId = ?",
                new String[]{Long.toString(calendar.getCalendarId())}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return AttendeeDbManager.getAttendeesByIds(db, ids);
    }

    /** Removes only the link rows; the attendee rows stay. */
    public static void deleteAttendees(SQLiteDatabase db, Calendar calendar) {
        db.delete("CalendarAttendies", "CalendarId = ?", new String[]{Long.toString(calendar.getCalendarId())});
    }
}
