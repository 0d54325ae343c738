/*
 * Represents one displayed calendar instance and builds it either from a CalendarProvider cursor
 * row or straight from a stored Calendar item, filling in day numbers and minutes of day.
 * instancesQuery narrows provider rows to one calendar item, and compareTo gives the total order
 * that sorted collections of events rely on.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.exchange.data.Calendar;

import java.io.Serializable;
import java.util.Collection;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One shown instance of a calendar item: id is its CalendarProvider row, calenarId the stored
 * calendar item and accountId the account. Days are Julian days, startTime and endTime minutes
 * after midnight. Ordered by start, then end, then id.
 */
public class Event implements Comparable<Event>, Serializable {

    public long id;
    public long calenarId;
    public String accountId;
    public CharSequence title;
    public CharSequence location;
    public String organizer;
    public String email;
    public int color;
    public boolean allDay;
    public boolean hasAlarm;
    public boolean isRepeating;
    public int startDay;
    public int endDay;
    public int startTime;
    public int endTime;
    public long startMillis;
    public long endMillis;
    /**
     * Both builders here set these equal to startMillis and endMillis.
     */
    public long originalStartMillis;
    public long originalEndMillis;
    /**
     * -1 unless set; neither builder here sets it.
     */
    public long exceptionStart = -1;

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /** All-day events and those lasting a day or more are drawn in the all-day area. */
    public boolean drawAsAllday() {
        // 86,400,000 ms is 24 hours, so an event from 09:00 to 09:00 the next day is drawn in the
        // all-day area and one ending at 08:59 is not.
        return allDay || endMillis - startMillis >= 86400000L;
    }

    @Override
    public int compareTo(Event other) {
        // Explicit comparison instead of subtraction cannot overflow. Events with equal start, end
        // and id compare as 0, so a TreeSet keeps only one of them.
        if (startMillis != other.startMillis) {
            return startMillis < other.startMillis ? -1 : 1;
        }
        if (endMillis != other.endMillis) {
            return endMillis < other.endMillis ? -1 : 1;
        }
        return Long.compare(id, other.id);
    }

    /**
     * The provider rows of one stored calendar item (event_id), ordered as given; selection and
     * its arguments narrow them further.
     */
    public static Cursor instancesQuery(ContentResolver resolver, String[] projection, long eventId,
                                        String selection, String[] selectionArgs, String orderBy) {
        // The caller's selection is wrapped in parentheses so an OR inside it cannot escape the
        // event_id test. For example, eventId 42 with selection "all_day = ?" and args {"1"} gives
        // where "event_id = ? AND (all_day = ?)" and args {"42", "1"}.
        String where = "event_id = ?" + (selection != null ? " AND (" + selection + ")" : "");
        // The event id always takes the first placeholder, so the caller's arguments are shifted
        // one place.
        String[] args = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
        args[0] = Long.toString(eventId);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return resolver.query(CalendarProvider.eventsUri, projection, where, args, orderBy);
    }

    /**
     * Adds an Event for each row of a cursor over CalendarProvider.eventColumns and closes it.
     */
    public static void buildEventsFromCursor(Collection<Event> events, Cursor cursor, Context context) {
        if (cursor == null) {
            return;
        }
        // The finally closes the cursor even when reading a row throws, for example when
        // getColumnIndexOrThrow finds a column missing.
        try {
            while (cursor.moveToNext()) {
                Event e = new Event();
                e.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                e.calenarId = cursor.getLong(cursor.getColumnIndexOrThrow("event_id"));
                e.accountId = cursor.getString(cursor.getColumnIndexOrThrow("calendar_id"));
                e.title = cursor.getString(cursor.getColumnIndexOrThrow("event"));
                e.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                e.organizer = cursor.getString(cursor.getColumnIndexOrThrow("organizer"));
                e.startMillis = cursor.getLong(cursor.getColumnIndexOrThrow("start"));
                e.endMillis = cursor.getLong(cursor.getColumnIndexOrThrow("end"));
                e.startDay = cursor.getInt(cursor.getColumnIndexOrThrow("start_day"));
                e.endDay = cursor.getInt(cursor.getColumnIndexOrThrow("end_day"));
                e.startTime = cursor.getInt(cursor.getColumnIndexOrThrow("start_time"));
                e.endTime = cursor.getInt(cursor.getColumnIndexOrThrow("end_time"));
                // Flags are stored as integers; only 1 reads as true, and any other value reads as
                // false.
                e.isRepeating = cursor.getInt(cursor.getColumnIndexOrThrow("repeat")) == 1;
                e.allDay = cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) == 1;
                e.hasAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("has_alarm")) == 1;
                e.originalStartMillis = e.startMillis;
                e.originalEndMillis = e.endMillis;
                events.add(e);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The instance of a stored calendar item at its own start and end, in the device's zone.
     */
    public static Event generateEventFromCalendar(Calendar calendar, Account account) {
        Event e = new Event();
        // No provider row exists for this instance, so id also takes the calendar item's id.
        e.id = calendar.getCalendarId();
        e.calenarId = calendar.getCalendarId();
        e.accountId = account.getUuid();
        e.title = calendar.getSubject();
        e.location = calendar.getLocation();
        e.organizer = calendar.getOrganizerEmail();
        e.allDay = calendar.isAllDayEvent();
        e.isRepeating = calendar.getRecurrence() != null;
        // A reminder that is null, 0 or below gives no alarm.
        e.hasAlarm = calendar.getReminder() != null && calendar.getReminder() > 0;
        e.startMillis = calendar.getStartTime().getTime();
        // Without an end time the instance ends at its start and lasts zero ms.
        e.endMillis = calendar.getEndTime() != null ? calendar.getEndTime().getTime() : e.startMillis;
        e.originalStartMillis = e.startMillis;
        e.originalEndMillis = e.endMillis;
        TimeZone zone = TimeZone.getDefault();
        // Using the zone's offset at each instant, in seconds as getJulianDay takes it, keeps days
        // right across daylight-saving changes. For example, millis 0 in a UTC zone gives Julian
        // day 2440588.
        e.startDay = Time.getJulianDay(e.startMillis, TimeUnit.MILLISECONDS.toSeconds(zone.getOffset(e.startMillis)));
        e.endDay = Time.getJulianDay(e.endMillis, TimeUnit.MILLISECONDS.toSeconds(zone.getOffset(e.endMillis)));
        java.util.Calendar at = java.util.Calendar.getInstance(zone);
        at.setTimeInMillis(e.startMillis);
        // Minutes after midnight in the same zone: 14:30 gives 14 * 60 + 30 = 870.
        e.startTime = at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE);
        at.setTimeInMillis(e.endMillis);
        e.endTime = at.get(java.util.Calendar.HOUR_OF_DAY) * 60 + at.get(java.util.Calendar.MINUTE);
        return e;
    }
}
