/*
 * Updates a stored calendar as one LockableDatabase callback, set up through its four
 * package-visible fields before execute runs it. It follows the same sequence as
 * CalendarDbManager's update path: find the stored row by SUID, replace the recurrence, overwrite
 * the Calendar row, and rebuild categories, attendees and exceptions. Then it optionally syncs the
 * provider event and reminder and logs an UPDATED change.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;
import com.melletix.k9.mail.exchange.calendar.EventRefreshTask;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;

import android.database.Cursor;

final class CalendarUpdateCallback implements DbCallback {
    /**
     * calendar must be set before execution. account is read only when syncEvents is true and the
     * calendar has a start time.
     */
    Calendar calendar;
    Account account;
    /**
     * syncEvents gates all provider and alarm work, and logChange gates the changelog entry; both
     * default to false.
     */
    boolean syncEvents;
    boolean logChange;

    @Override
    public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        // Find Existing Calendar to Update.
        Calendar calDbRead = CalendarDbManager.findOrCreateCalendarBySuid(db, calendar);
        // A positive stored id overrides the caller's id, so the update below targets the row
        // found by SUID. With no match the calendar keeps its own id.
        if (calDbRead.getCalendarId() > 0) {
            calendar.setCalendarId(calDbRead.getCalendarId());
        }

        RecurrenceDbManager.deleteRecurrence(db, calDbRead.getRecurrence());

        if (calendar.getRecurrence() != null) {
            calendar.getRecurrence().setRecurrenceId(-1);
            calendar.getRecurrence().setStart(calendar.getStartTime());
            RecurrenceDbManager.saveRecurrence(db, calendar.getRecurrence());
        }

        // Calendar is swapped out Completely. Need to replace everything accordingly.
        db.update("Calendar", CalendarDbManager.toContentValues(calendar), "Calendar.CalendarId = ?",
                new String[]{calendar.getCalendarId() + ""});

        CalendarDbManager.replaceChildren(db, calendar);

        CalendarCategoriesDbManager.saveCategories(db, calendar);
        CalendarAttendeesDbManager.saveAttendees(db, calendar);
        CalendarExceptionsDbManager.saveExceptions(db, calendar);

        // With syncEvents false, the local tables are updated but the provider event and reminders
        // stay as they were, even for a calendar with a start time.
        if (syncEvents && calendar.getStartTime() != null) {
            final ContentResolver contentResolver = K9.app.getContentResolver();
            Cursor calendarCursor = contentResolver.query(CalendarProvider.eventsUri, new String[]{"_id"}, "event_id=? AND calendar_id=?", new String[]{String.valueOf(calendar.getCalendarId()), account.getUuid()}, null);
            if (calendarCursor != null && calendarCursor.moveToFirst()) {
                contentResolver.update(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account), "event_id=? AND calendar_id=?", new String[]{calendar.getCalendarId() + "", account.getUuid()});
            } else {
                contentResolver.insert(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account));
            }
            // A null cursor has already fallen through to the insert branch and is skipped here.
            if (calendarCursor != null) {
                calendarCursor.close();
            }
            AlarmEventManager.cancelEventReminder(db, calendar, account.getUuid(), true);
            AlarmEventManager.scheduleEvent(db, calendar, account.getUuid(), true, System.currentTimeMillis());
        }

        if (logChange) {
            CalendarChangelogDbManager.saveChange(
                    db, calendar.getCalendarId(), calendar.getSUID(), CalendarChangelogDbManager.CalendarChangeType.UPDATED);
        }
        return null;
    }
}
