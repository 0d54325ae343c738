/*
 * Copies the entries of an account's local calendar store into the events table behind
 * CalendarProvider.eventsUri, off the UI thread. The task's parameters must be a Context followed
 * by an Account. refreshCalendar stores the Context in a field and then runs importEntries.
 * importEntries removes rows that belong to other calendars and re-imports only when it removed
 * some rows or when the table is empty. Each entry becomes a row through toContentValues. That row
 * updates a matching row or is inserted as a new one, and any failure is only logged.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.Time;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({ "nls", "unchecked", "rawtypes" })
public class EventRefreshTask extends AsyncTask {

	// Set by refreshCalendar before importEntries runs; importEntries reads it for every content
	// resolver call.
	Context context;

	@Override
	protected Object doInBackground(Object ... url) {
		return refreshCalendar(url);
	}

	// Index 0 must be a Context and index 1 an Account; other types throw ClassCastException
	// before importEntries' try block. Always returns null.
	protected Void refreshCalendar(Object ... contextAndAccount) {
		context = (Context)contextAndAccount[0];
		importEntries((Account)contextAndAccount[1]);
		return null;
	}

	private void importEntries(Account account) {
		Cursor cursor = null;

		try {
			// Removes every event row whose calendar_id differs from this account's
			// getUuid() value, and keeps the count for the check below.
			int deleted = context.getContentResolver().delete(CalendarProvider.eventsUri, "calendar_id<>?", new String [] {account.getUuid()});

			// Selects rows with an _id above 0 so that getCount tells whether any events are
			// stored.
			cursor = context.getContentResolver().query(
						CalendarProvider.eventsUri,
						new String [] {"_id"},
						"_id>?",
						new String [] {"0"}, null);

			// Only re-import when entries of other calendars were removed or no events are stored yet
			if (deleted > 0 || cursor.getCount() <= 0){
				// Closed here because the cursor variable is reassigned inside the loop, which
				// would otherwise leak this cursor.
				cursor.close();
				List<Calendar> list = CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase());

				if (!list.isEmpty()){
					for(Calendar cal: list){
						// Skipped because toContentValues reads the start time without a null
						// check.
						if (cal.getStartTime() == null)
							continue;

						ContentValues calValues = toContentValues(cal, account);

						// Matching on event_id together with calendar_id makes the import update
						// existing rows, so a repeated run does not duplicate events.
						cursor = context.getContentResolver().query(
								CalendarProvider.eventsUri,
								new String [] {"_id"},
								"event_id=? AND calendar_id=?",
								new String [] {String.valueOf(cal.getCalendarId()),account.getUuid()}, null);

						if (cursor != null && cursor.moveToFirst()){
							context.getContentResolver().update(
									CalendarProvider.eventsUri,
									calValues,
									"_id=?", new String [] {"" + cursor.getLong(0)});
						}
						else{
							context.getContentResolver().insert(
									CalendarProvider.eventsUri,
									calValues);
						}
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining entries, and rows already written stay in place.
			MLog.error("CALENDAR", "Cannot import entries", e);
		} finally{
			// Closes a cursor left open when an exception broke out of the loop.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	// Times are split into local Julian days and minutes since midnight, so 09:30 gives start_time
	// 9*60+30 = 570. The start time, end time and reminder must not be null.
	public static ContentValues toContentValues(Calendar cal, Account account) {
		ContentValues values = new ContentValues();

		java.util.Calendar rightNow = java.util.Calendar.getInstance();
		TimeZone tz = TimeZone.getDefault();
		rightNow.setTimeZone(tz);
		rightNow.setTimeInMillis(cal.getStartTime().getTime());

		// getOffset includes daylight saving at that instant and is converted to seconds for
		// getJulianDay, so UTC+2 gives 7200.
		long gmtOffset = TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cal.getStartTime().getTime()));

		int startDay = Time.getJulianDay(cal.getStartTime().getTime(), gmtOffset);
		int endDay = Time.getJulianDay(cal.getEndTime().getTime(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cal.getEndTime().getTime())));

		int startTime = rightNow.get(java.util.Calendar.HOUR_OF_DAY) * 60;
		startTime += rightNow.get(java.util.Calendar.MINUTE);

		java.util.Calendar nowCal = java.util.Calendar.getInstance();
		nowCal.setTimeInMillis(cal.getEndTime().getTime());

		int endTime = nowCal.get(java.util.Calendar.HOUR_OF_DAY) * 60;
		endTime += nowCal.get(java.util.Calendar.MINUTE);

		values.put("description", cal.getBody());
		values.put("end", Long.valueOf(cal.getEndTime().getTime()));
		values.put("start", Long.valueOf(cal.getStartTime().getTime()));
		values.put("event", cal.getSubject());
		values.put("event_id", Long.valueOf(cal.getCalendarId()));
		values.put("location", cal.getLocation());
		values.put("calendar_id",	account.getUuid());
		values.put("start_day", Integer.valueOf(startDay));
		// For all-day events the stored end day is one less than the end time's Julian day, so
		// 2460001 is stored as 2460000.
		values.put("end_day", Integer.valueOf(cal.isAllDayEvent() ? endDay - 1 : endDay));
		values.put("start_time", Integer.valueOf(startTime));
		values.put("end_time", Integer.valueOf(endTime));
		// Any recurrence object marks the row as repeating.
		values.put("repeat", Integer.valueOf(cal.getRecurrence() != null ? 1 : 0));
		values.put("all_day", Integer.valueOf(cal.isAllDayEvent() ? 1 : 0));
		values.put("organizer", cal.getOrganizerEmail());
		values.put("has_alarm", Integer.valueOf(cal.getReminder().intValue() > 0 ? 1 : 0));

		return values;
	}
}
