package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the CalendarAttendies link rows between a calendar and its attendees.
 */
public class CalendarAttendeesDbManager {

    /** Replaces every link of the calendar, saving each attendee first so the link gets its id. */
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

    public static List<Attendee> getAttendees(SQLiteDatabase db, Calendar calendar) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query("CalendarAttendies", new String[] { "AttendeeId" }, "CalendarId = ?",
                new String[] { "" + calendar.getCalendarId() }, null, null, null);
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
        db.delete("CalendarAttendies", "CalendarId = ?", new String[] { "" + calendar.getCalendarId() });
    }
}
