/*
 * Stores calendar items (the Calendar type) in the local SQLite Calendar table and mirrors those
 * with a start time into CalendarProvider's events, with reminders handled by AlarmEventManager.
 * Writes run inside LockableDatabase.execute callbacks. saveCalendar picks replace, insert or
 * update. Each of those writes the recurrence first, then the Calendar row, then categories,
 * attendees and exceptions through their own managers, then the provider event and alarm, and last
 * an optional changelog entry. Readers rebuild objects through toCalendar, whose positional reads
 * depend on the order of columns.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;
import com.melletix.k9.mail.exchange.calendar.EventRefreshTask;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.database.CalendarChangelogDbManager.CalendarChangeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CalendarDbManager {
  /**
   * Projection shared by every query here and by CalendarCountCallback and
   * CalendarUidQueryCallback. Results are read by position: index 0 is CalendarId, 11
   * OnlineMeetingConfLink, 12 NativeBodyType, 23 RecurrenceId, 24 FolderId and 25 SUID. Inserting
   * or reordering a name shifts every later index that toCalendar and getCalendars read.
   */
  public static final String[] columns = {
          "Calendar.CalendarId", "Calendar.BusyStatus", "Calendar.AllDayEvent", "Calendar.Body",
          "Calendar.DisallowNewTimeProposal", "Calendar.StartTime", "Calendar.EndTime",
          "Calendar.Location", "Calendar.MeetingStatus", "Calendar.DtStamp",
          "Calendar.AppointmentReplyTime", "Calendar.OnlineMeetingConfLink", "Calendar.NativeBodyType",
          "Calendar.OnlineMeetingExternalLink", "Calendar.OrganizerEmail", "Calendar.OrganizerName",
          "Calendar.Reminder", "Calendar.ResponseRequested", "Calendar.ResponseType",
          "Calendar.Sensitivity", "Calendar.Subject", "Calendar.Timezone",
          "Calendar.UID", "Calendar.RecurrenceId", "Calendar.FolderId",
          "Calendar.SUID"
  };

  // Row count of the Calendar table, set by CalendarCountCallback
  static int count = 0;

  /**
   * Called only from saveCalendar, when the SUID is null or not stored and the calendar id is -1.
   * All steps run in one execute callback and change the caller's object in place: it gains an
   * organizer if it had none and receives the new row id.
   */
  private static void insertCalendar(LockableDatabase database, final Calendar calendar, final Account account, final boolean logChange) throws UnavailableStorageException {
    database.execute(true, new DbCallback() {
      @Override
      public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        // Without an organizer, the account's address is used as organizer
        if (calendar.getOrganizerEmail() == null || calendar.getOrganizerEmail().isEmpty()) {
          calendar.setOrganizerEmail(account.getEmail());
          calendar.setOrganizerName(account.getEmail());
        }

        // Saving the recurrence first matters, because toContentValues below writes
        // getRecurrenceId() into the RecurrenceId column. The row therefore stores whatever id the
        // recurrence holds after saveRecurrence.
        if (calendar.getRecurrence() != null) {
          calendar.getRecurrence().setRecurrenceId(-1);
          calendar.getRecurrence().setStart(calendar.getStartTime());
          RecurrenceDbManager.saveRecurrence(db, calendar.getRecurrence());
        }

        //Database actually saves Calendar first so we can get a CallId and Attendies/Categories have something to foreign reference
        long calId = db.insert("Calendar", null, toContentValues(calendar));
        // SQLiteDatabase.insert returns the new rowid, or -1 when the row could not be inserted.
        // That value is written back onto the caller's object, which is then passed to the child
        // saves, the provider, the alarm manager and the changelog.
        calendar.setCalendarId(calId);

        CalendarCategoriesDbManager.saveCategories(db, calendar);
        CalendarAttendeesDbManager.saveAttendees(db, calendar);
        CalendarExceptionsDbManager.saveExceptions(db, calendar);

        //Once inserts are complete, and calendar Id is set, we can moved to other DB interactions.
        if (calendar.getStartTime() != null) {
            // Only calendars with a start time reach the provider and the alarm manager. One
            // without a start is still stored locally and logged, but gets no event or reminder.
            ContentResolver contentResolver = K9.app.getContentResolver();
            Uri calendarUri = CalendarProvider.eventsUri;
            contentResolver.insert(calendarUri, EventRefreshTask.toContentValues(calendar, account));
            // After the insert, every provider event whose calendar_id differs from this account's
            // getUuid() is removed. The provider then holds only this account's events.
            K9.app.getContentResolver().delete(calendarUri, "calendar_id<> ?", new String[]{account.getUuid()});

            // Cancel runs before schedule, and scheduling takes System.currentTimeMillis() as its
            // reference time. Every write path here repeats this same pair.
            AlarmEventManager.cancelEventReminder(db, calendar, account.getUuid(), true);
            AlarmEventManager.scheduleEvent(db, calendar, account.getUuid(), true, System.currentTimeMillis());
        }

        // With logChange false the insert leaves no changelog entry; otherwise the entry carries
        // the new row id and the SUID.
        if (logChange) {
          CalendarChangelogDbManager.saveChange(
                  db, calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.INSERTED);
        }
        return null;
      }
    });
  }

  /**
   * Saves each calendar in list order through saveCalendar, so each one gets its own lookup and
   * its own execute calls. A null list or null element throws NullPointerException, and an
   * exception stops the loop after the earlier calendars were already processed.
   */
  public static void saveCalendars(LockableDatabase database, Account account, List<Calendar> calendars, boolean logChange) throws UnavailableStorageException {
      for (Calendar calendar : calendars) {
          saveCalendar(database, account, calendar, logChange);
      }
  }

  /**
   * Reached from saveCalendar when the SUID is null or not stored and the calendar id is not -1.
   * The SUID lookup then normally yields the empty Calendar, so the row matched by the caller's
   * own id is the one overwritten.
   */
  private static void updateCalendar(LockableDatabase database, final Calendar calendar, final Account account, final boolean logChange) throws UnavailableStorageException {
    database.execute(true, new DbCallback() {
      @Override
      public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        // Find Existing Calendar to Update.
        Calendar calDbRead = findOrCreateCalendarBySuid(db, calendar);
        // Only a positive stored id replaces the caller's id. Example: a stored row with id 12
        // makes the update below target 12 even if the object carried 5; the empty lookup result
        // leaves 5 in place.
        if (calDbRead.getCalendarId() > 0) {
            calendar.setCalendarId(calDbRead.getCalendarId());
        }

        // The stored recurrence is removed before the new one is saved and before the Calendar row
        // is updated to point at it.
        RecurrenceDbManager.deleteRecurrence(db, calDbRead.getRecurrence());

        if (calendar.getRecurrence() != null) {
          calendar.getRecurrence().setRecurrenceId(-1);
          calendar.getRecurrence().setStart(calendar.getStartTime());
          RecurrenceDbManager.saveRecurrence(db, calendar.getRecurrence());
        }

        // Calendar is swapped out Completely. Need to replace everything accordingly.
        db.update("Calendar", toContentValues(calendar), "Calendar.CalendarId = ?", new String[] {calendar.getCalendarId()+""});

        // replaceChildren deletes the stored links and resets the in-memory ids to -1 before the
        // three save calls write the current lists.
        replaceChildren(db, calendar);

        CalendarCategoriesDbManager.saveCategories(db, calendar);
        CalendarAttendeesDbManager.saveAttendees(db, calendar);
        CalendarExceptionsDbManager.saveExceptions(db, calendar);

        if (calendar.getStartTime() != null) {
            final ContentResolver contentResolver = K9.app.getContentResolver();
            // Provider rows are matched on both event_id and the account UUID as calendar_id, so
            // an event with the same id under another account is not touched. A match is updated
            // in place; otherwise a new event is inserted.
            Cursor calendarCursor = contentResolver.query(CalendarProvider.eventsUri, new String[]{"_id"}, "event_id=? AND calendar_id=?", new String[]{String.valueOf(calendar.getCalendarId()), account.getUuid()}, null);
            if (calendarCursor != null && calendarCursor.moveToFirst()) {
                contentResolver.update(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account), "event_id=? AND calendar_id=?", new String[]{calendar.getCalendarId()+"", account.getUuid()});
            }else{
                contentResolver.insert(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account));
            }
            calendarCursor.close();
            AlarmEventManager.cancelEventReminder(db, calendar, account.getUuid(), true);
            AlarmEventManager.scheduleEvent(db, calendar, account.getUuid(), true, System.currentTimeMillis());
        }

        if (logChange) {
          CalendarChangelogDbManager.saveChange(
                  db, calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.UPDATED);
        }
        return null;
      }
    });
  }

  /**
   * Replaces the calendar in the database. Assumes calendar exists in the database.
   */
  private static void replaceCalendar(LockableDatabase database, final Calendar calendar, final Account account, final boolean logChange) throws UnavailableStorageException {
    // Runs the same steps as updateCalendar, including the provider query followed by update or
    // insert. saveCalendar uses it when a row with the SUID exists, and replaceCalendars calls it
    // for every non-null calendar. With no SUID match, the caller's id is kept, so the update hits
    // the row with that id or none.
    database.execute(true, new DbCallback() {
      @Override
      public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        // Find Existing Calendar to Update.
        Calendar calDbRead = findOrCreateCalendarBySuid(db, calendar);
        if(calDbRead.getCalendarId()>0){
            calendar.setCalendarId(calDbRead.getCalendarId());
        }

        RecurrenceDbManager.deleteRecurrence(db, calDbRead.getRecurrence());

        if (calendar.getRecurrence() != null) {
          calendar.getRecurrence().setRecurrenceId(-1);
          calendar.getRecurrence().setStart(calendar.getStartTime());
          RecurrenceDbManager.saveRecurrence(db, calendar.getRecurrence());
        }

        // Calendar is swapped out Completely.
        db.update("Calendar", toContentValues(calendar), "Calendar.CalendarId = ?", new String[] {calendar.getCalendarId()+""});

        replaceChildren(db, calendar);

        CalendarCategoriesDbManager.saveCategories(db, calendar);
        CalendarAttendeesDbManager.saveAttendees(db, calendar);
        CalendarExceptionsDbManager.saveExceptions(db, calendar);

        if (calendar.getStartTime() != null) {
            final ContentResolver contentResolver = K9.app.getContentResolver();
            Cursor calendarCursor = contentResolver.query(CalendarProvider.eventsUri, new String[]{"_id"}, "event_id=? AND calendar_id=?", new String[]{String.valueOf(calendar.getCalendarId()), account.getUuid()}, null);
            if (calendarCursor != null && calendarCursor.moveToFirst()) {
                contentResolver.update(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account), "event_id=? AND calendar_id=?", new String[]{calendar.getCalendarId()+"", account.getUuid()});
            }else{
                contentResolver.insert(CalendarProvider.eventsUri, EventRefreshTask.toContentValues(calendar, account));
            }
            calendarCursor.close();

            AlarmEventManager.cancelEventReminder(db, calendar, account.getUuid(), true);
            AlarmEventManager.scheduleEvent(db, calendar, account.getUuid(), true, System.currentTimeMillis());
        }

        if (logChange) {
          CalendarChangelogDbManager.saveChange(
                  db, calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.UPDATED);
        }
        return null;
      }
    });
  }

    /**
     * Example: SUID "a1" already stored goes to replaceCalendar whatever the id. A null or unknown
     * SUID with id -1 goes to insertCalendar. An unknown SUID with id 42 goes to updateCalendar.
     * The check and the write run in separate execute calls, and findCalendarBySuid builds a full
     * calendar with children only for the null test.
     */
    public static void saveCalendar(LockableDatabase database, Account account, Calendar calendar, boolean logChange) throws UnavailableStorageException {
    // See if Calendar exists by SUID.  If so, Replace it, if not Insert, if Calendar Id is known, update it.

      if(calendar.getSUID() != null && findCalendarBySuid(database, calendar.getSUID()) != null){
          replaceCalendar(database, calendar, account, logChange);
      } else {
          if(calendar.getCalendarId() == -1) {
              insertCalendar(database, calendar, account, logChange);
          }else {
              updateCalendar(database, calendar, account, logChange);
          }
      }
  }

  /**
   * Deletes the calendar, looked up by its SUID.
   */
  public static void deleteCalendar(LockableDatabase database, final Account account, final Calendar calendar, final boolean logChange) throws UnavailableStorageException {
    // The SUID lookup supplies the stored id when there is one; otherwise the caller's id is used.
    // The recurrence and the three child sets go before the Calendar row, then the provider event
    // and the reminder. This provider delete filters on event_id alone, whereas the update paths
    // also match calendar_id.
    database.execute(true, new DbCallback() {
      @Override
      public Void doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
        Calendar calDbRead = findOrCreateCalendarBySuid(db, calendar);
        if (calDbRead.getCalendarId() > 0){
            calendar.setCalendarId(calDbRead.getCalendarId());
        }
          RecurrenceDbManager.deleteRecurrence(db, calDbRead.getRecurrence());
          CalendarAttendeesDbManager.deleteAttendees(db, calendar);
          CalendarCategoriesDbManager.deleteCategories(db, calendar);
          CalendarExceptionsDbManager.deleteExceptions(db, calendar);
          db.delete("Calendar", "Calendar.CalendarId = ?", new String[]{calendar.getCalendarId() + ""});
          K9.app.getContentResolver().delete(CalendarProvider.eventsUri, "event_id==?", new String[]{"" + calendar.getCalendarId()});
        AlarmEventManager.cancelEventReminder(db, calendar, account.getUuid(), true);

        // The id and SUID are still on the object after the row is gone, so the DELETED entry can
        // carry both.
        if (logChange) {
          CalendarChangelogDbManager.saveChange(
                  db, calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.DELETED);
        }
        return null;
      }
    });
  }

    /**
     * Reads a calendar by its id through the lockable database.
     */
  public static Calendar getCalendarById(LockableDatabase database, final long calendarId) throws UnavailableStorageException {
      // The result goes into a final list because the anonymous callback cannot assign a local
      // variable. Only the first matching row is read, and null is returned when no row has the
      // id.
      final ArrayList<Calendar> list = new ArrayList<Calendar>();
      database.execute(true, new LockableDatabase.DbCallback() {
          @Override
          public Void doDbWork(SQLiteDatabase db)
                  throws LockableDatabase.WrappedException, UnavailableStorageException {
              Cursor cursor = null;
              try {
                  SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                  queryBuilder.setTables("Calendar");

                  String query = "Calendar.CalendarId = ?";
                  String[] queryArgs = {calendarId+""};
                  cursor = queryBuilder.query(db, columns, query, queryArgs, null, null, null);

                  while (cursor.moveToNext()) {
                      //Read calendar data from the cursor
                      list.add(toCalendar(db, cursor));
                      break;   //only return first result
                  }
              } finally {
                  if (cursor != null) {
                      cursor.close();
                  }
              }

              return null;
          }
      });

      return(list.size() > 0) ? list.get(0) : null;
  }

    /**
     * Direct call to read the database synchronously
     */
  public static Calendar getCalendarById(SQLiteDatabase db, final long calendarId) throws UnavailableStorageException {
      // Runs the same query on a handle the caller already holds, without going through execute,
      // so it can be called from inside another DbCallback. Returns the first row, or null when
      // none matches.
      Cursor cursor = null;
      try {
          SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
          queryBuilder.setTables("Calendar");

          String query = "Calendar.CalendarId = ?";
          String[] queryArgs = {calendarId+""};
          cursor = queryBuilder.query(db, columns, query, queryArgs, null, null, null);

          while (cursor.moveToNext()) {
              //Read calendar data from the cursor, return first one
              return toCalendar(db, cursor);
          }
      } finally {
          if (cursor != null) {
              cursor.close();
          }
      }

      return null;
  }

  /**
   * Both getCalendar overloads only forward to the getCalendarById taking the same database type.
   */
  public static Calendar getCalendar(LockableDatabase database, long calendarId) throws UnavailableStorageException {
      return getCalendarById(database, calendarId);
  }

  public static Calendar getCalendar(SQLiteDatabase db, long calendarId) throws UnavailableStorageException {
      return getCalendarById(db, calendarId);
  }

    /**
     * Reads the stored calendar with the same SUID, or returns an empty calendar if there is none.
     */
  static Calendar findOrCreateCalendarBySuid(SQLiteDatabase db, final Calendar calendar) {
      // Runs directly on the given handle, so it is meant for use inside a callback. Callers tell
      // the outcomes apart with getCalendarId() > 0. The SUID goes through string concatenation,
      // so a null SUID is sent as the text "null" and matches only rows storing that text.
      Calendar dbCal = new Calendar();
      Cursor cursor = null;
      try {
          SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
          queryBuilder.setTables("Calendar");
          String query = "SUID = ?";
          String[] queryArgs = {calendar.getSUID() + ""};
          cursor = queryBuilder.query(db, columns, query, queryArgs, null, null, null);

          if (cursor.moveToNext()) {
              //Read calendar data from the cursor
              dbCal = toCalendar(db, cursor);
          }
      } finally {
          if (cursor != null) {
              cursor.close();
          }
      }

      return dbCal;
  }

    /**
     * Reads a calendar by its SUID through the lockable database.
     */
  private static Calendar getCalendarBySuid(LockableDatabase database, final String suid) throws UnavailableStorageException {
      // Same query as findCalendarBySuid. deleteCalendarsBySuid uses it to turn each SUID into a
      // full calendar before deleting it.
      final ArrayList<Calendar> list = new ArrayList<Calendar>();
      database.execute(true, new LockableDatabase.DbCallback() {
          @Override
          public Void doDbWork(SQLiteDatabase db)
                  throws LockableDatabase.WrappedException, UnavailableStorageException {
              Cursor cursor = null;
              try {
                  SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                  queryBuilder.setTables("Calendar");

                  String query = "SUID = ?";
                  String[] queryArgs = {suid+""};
                  cursor = queryBuilder.query(db, columns, query, queryArgs, null, null, null);

                  while (cursor.moveToNext()) {
                      //Read calendar data from the cursor
                      list.add(toCalendar(db, cursor));
                      break;   //only return first result
                  }
              } finally {
                  if (cursor != null) {
                      cursor.close();
                  }
              }

              return null;
          }
      });

      return(list.size() > 0) ? list.get(0) : null;
  }

    /**
     * Null elements are skipped. Each remaining calendar goes through replaceCalendar in its own
     * execute call, with no existence check by SUID first, unlike saveCalendar.
     */
    public static void replaceCalendars(LockableDatabase database, final Account account, final ArrayList<Calendar> calendars , boolean logChange) throws UnavailableStorageException {
        for (Calendar calendar: calendars){
            if(calendar != null)
                replaceCalendar(database, calendar, account, logChange);
        }
    }

    /**
     * Each SUID is looked up and deleted in two separate execute calls, and SUIDs with no stored
     * row are skipped. Example: for ["a", "b"] with only "a" stored, one delete runs and, if
     * logChange is true, one changelog entry is written.
     */
    public static void deleteCalendarsBySuid(LockableDatabase database, final Account account, final List<String> SUIDList, boolean logChange) throws UnavailableStorageException {
        for (String suid: SUIDList){
            Calendar calendar = getCalendarBySuid(database, suid);
            if(calendar != null)
                deleteCalendar(database, account, calendar, logChange);
        }
    }

    /**
     * Creates a Calendar Object from a cursor.
     */
    static Calendar toCalendar(SQLiteDatabase db, Cursor cursor) {
        // The cursor must already sit on a row; it is neither moved nor closed here. Besides
        // reading that row, each call queries the same db again for the recurrence and the three
        // child lists.
        Calendar calendar = new Calendar();

        calendar.setCalendarId(cursor.getLong(0));
        calendar.setBusyStatus(cursor.getInt(1));
        calendar.setAllDayEvent(cursor.getInt(2) != 0);
        calendar.setBody(cursor.getString(3));
        calendar.setDisallowNewTimeProposal(cursor.getInt(4) != 0);
        // A NULL column is read back as a null time, not as a Date at epoch 0.
        calendar.setStartTime(cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
        calendar.setEndTime(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
        calendar.setLocation(cursor.getString(7));
        calendar.setMeetingStatus(cursor.getInt(8));
        calendar.setDtStamp(new Date(cursor.getLong(9)));
        calendar.setAppointmentReplyTime(new Date(cursor.getLong(10)));
        // In columns, index 12 is NativeBodyType and 11 OnlineMeetingConfLink; only the indexes
        // matter here, not the order of the reads.
        calendar.setNativeBodyType(cursor.getInt(12));
        calendar.setOnlineMeetingConfLink(cursor.getString(11));
        calendar.setOnlineMeetingExternalLink(cursor.getString(13));
        calendar.setOrganizerEmail(cursor.getString(14));
        calendar.setOrganizerName(cursor.getString(15));
        calendar.setReminder(cursor.getInt(16));
        calendar.setResponseRequested(cursor.getInt(17) != 0);
        calendar.setResponseType(cursor.getInt(18));
        calendar.setSensitivity(cursor.getInt(19));
        calendar.setSubject(cursor.getString(20));
        calendar.setTimezone(cursor.getString(21));
        calendar.setUID(cursor.getString(22));
        // The RecurrenceId column is read as an int and passed on as stored, including the -1 that
        // toContentValues writes for a calendar without recurrence.
        calendar.setRecurrence(RecurrenceDbManager.getRecurrence(db, cursor.getInt(23)));
        calendar.setCalendarAttendees(CalendarAttendeesDbManager.getAttendees(db, calendar));
        calendar.setCalendarCategories(CalendarCategoriesDbManager.getCategories(db, calendar));
        calendar.setCalendarExceptions(CalendarExceptionsDbManager.getExceptions(db, calendar));
        calendar.setFolderId(cursor.getString(24));
        calendar.setSUID(cursor.getString(25));

      return calendar;
  }

    /**
     * Serves both insert and update. With no CalendarId entry, an insert gets its id from SQLite
     * and an update keeps the row's key. Dates become epoch milliseconds, a null Date becomes SQL
     * NULL, and booleans go in as Boolean values.
     */
    static ContentValues toContentValues(final Calendar calendar) {
      ContentValues values = new ContentValues();

      values.put("BusyStatus", calendar.getBusyStatus());
      values.put("AllDayEvent", calendar.isAllDayEvent());
      values.put("Body", calendar.getBody());
      values.put("DisallowNewTimeProposal", calendar.isDisallowNewTimeProposal());
      values.put("StartTime", calendar.getStartTime()!=null?calendar.getStartTime().getTime():null);
      values.put("EndTime", calendar.getEndTime()!=null?calendar.getEndTime().getTime():null);
      values.put("Location", calendar.getLocation());
      values.put("MeetingStatus", calendar.getMeetingStatus());
      values.put("DtStamp", calendar.getDtStamp()!=null?calendar.getDtStamp().getTime():null);
      values.put("AppointmentReplyTime", calendar.getAppointmentReplyTime()!=null?calendar.getAppointmentReplyTime().getTime():null);
      values.put("OnlineMeetingConfLink", calendar.getOnlineMeetingConfLink());
      values.put("OnlineMeetingExternalLink", calendar.getOnlineMeetingExternalLink());
      values.put("OrganizerEmail", calendar.getOrganizerEmail());
      values.put("OrganizerName", calendar.getOrganizerName());
      values.put("Reminder", calendar.getReminder());
      values.put("ResponseRequested", calendar.isResponseRequested());
      values.put("ResponseType", calendar.getResponseType());
      values.put("Sensitivity", calendar.getSensitivity());
      values.put("Subject", calendar.getSubject());
      values.put("Timezone", calendar.getTimezone());
      values.put("UID", calendar.getUID());
      // -1L stands for no recurrence. Otherwise the recurrence's current id is stored, which is
      // why the write paths save the recurrence before calling this.
      values.put("RecurrenceId", calendar.getRecurrence()!=null?calendar.getRecurrence().getRecurrenceId():-1L);
      values.put("FolderId", calendar.getFolderId());
      values.put("SUID", calendar.getSUID());

    return values;
  }

  /**
   * Returns every stored calendar, or an empty list for an empty table. The loop repeats
   * toCalendar's column mapping line for line, so changes to columns or toCalendar must be matched
   * here.
   */
  public static List<Calendar> getCalendars(LockableDatabase db) throws UnavailableStorageException {
    final LinkedList<Calendar> calendars = new LinkedList<Calendar>();
    db.execute(true, new DbCallback() {
      @Override
      public Void doDbWork(SQLiteDatabase db)
              throws WrappedException, UnavailableStorageException {
        Cursor cursor = null;
        try {
          SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
          queryBuilder.setTables("Calendar");
          cursor = queryBuilder.query(db, columns, null, null, null, null, null);

          // On an empty cursor isAfterLast is true at once, so no row is read.
          for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Calendar calendar = new Calendar();

            calendar.setCalendarId(cursor.getLong(0));
            calendar.setBusyStatus(cursor.getInt(1));
            calendar.setAllDayEvent(cursor.getInt(2) != 0);
            calendar.setBody(cursor.getString(3));
            calendar.setDisallowNewTimeProposal(cursor.getInt(4) != 0);
            calendar.setStartTime(cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
            calendar.setEndTime(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
            calendar.setLocation(cursor.getString(7));
            calendar.setMeetingStatus(cursor.getInt(8));
            calendar.setDtStamp(new Date(cursor.getLong(9)));
            calendar.setAppointmentReplyTime(new Date(cursor.getLong(10)));
            calendar.setNativeBodyType(cursor.getInt(12));
            calendar.setOnlineMeetingConfLink(cursor.getString(11));
            calendar.setOnlineMeetingExternalLink(cursor.getString(13));
            calendar.setOrganizerEmail(cursor.getString(14));
            calendar.setOrganizerName(cursor.getString(15));
            calendar.setReminder(cursor.getInt(16));
            calendar.setResponseRequested(cursor.getInt(17) != 0);
            calendar.setResponseType(cursor.getInt(18));
            calendar.setSensitivity(cursor.getInt(19));
            calendar.setSubject(cursor.getString(20));
            calendar.setTimezone(cursor.getString(21));
            calendar.setUID(cursor.getString(22));
            calendar.setRecurrence(RecurrenceDbManager.getRecurrence(db, cursor.getInt(23)));
            calendar.setCalendarAttendees(CalendarAttendeesDbManager.getAttendees(db, calendar));
            calendar.setCalendarCategories(CalendarCategoriesDbManager.getCategories(db, calendar));
            calendar.setCalendarExceptions(CalendarExceptionsDbManager.getExceptions(db, calendar));
            calendar.setFolderId(cursor.getString(24));
            calendar.setSUID(cursor.getString(25));

            calendars.add(calendar);
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        return null;
      }
    });
    return calendars;
  }

    /**
     * Deletes the stored category, attendee and exception links of the calendar, then the attendee
     * and exception records themselves, and sets every in-memory category, attendee and exception
     * id to -1. Category records are not deleted, only their ids reset. All three lists must be
     * non-null, since they are iterated directly.
     */
    static void replaceChildren(SQLiteDatabase db, final Calendar calendar) {

        CalendarCategoriesDbManager.deleteCategories(db, calendar);
        CalendarAttendeesDbManager.deleteAttendees(db, calendar);
        CalendarExceptionsDbManager.deleteExceptions(db, calendar);

        for (Category category : calendar.getCalendarCategories()) {
            category.setCategoryId(-1);
        }

        for (Attendee attendee : calendar.getCalendarAttendees()) {
            AttendeeDbManager.deleteAttendee(db, attendee);
            attendee.setAttendeeId(-1);
        }

        for (com.melletix.k9.mail.store.exchange.data.Exception exception : calendar.getCalendarExceptions()) {
            ExceptionDbManager.deleteException(db, exception);
            exception.setExceptionId(-1);
        }
    }

    /**
     * Public SUID lookup that saveCalendar uses to test for an existing row. It reads the whole
     * first match, children included, and returns null when nothing matches.
     */
    public static Calendar findCalendarBySuid(LockableDatabase database, final String suid) throws UnavailableStorageException {
        final ArrayList<Calendar> calendars = new ArrayList<Calendar>();
        database.execute(true, new LockableDatabase.DbCallback() {
            @Override
            public Void doDbWork(SQLiteDatabase db)
                    throws LockableDatabase.WrappedException, UnavailableStorageException {
                Cursor cursor = null;
                try {
                    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                    queryBuilder.setTables("Calendar");

                    String query = "SUID = ?";
                    String[] queryArgs = {suid+""};
                    cursor = queryBuilder.query(db, columns, query, queryArgs, null, null, null);

                    while (cursor.moveToNext()) {
                        //Read calendar data from the cursor
                        calendars.add(toCalendar(db, cursor));
                        break;   //only return first result
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return null;
            }
        });

        return(calendars.size() > 0) ? calendars.get(0) : null;
    }

    /**
     * Ends a sync response: count takes the number of stored calendars.
     */
    public static void commit(LockableDatabase db) throws UnavailableStorageException {
        // The count runs in its own execute call with false as the first argument, while every
        // write path here passes true. The result lands in the static count, not in a return
        // value.
        db.execute(false, new CalendarCountCallback());
    }

    public static void deleteAllCalendars(LockableDatabase db) throws UnavailableStorageException {
        db.execute(true, new LockableDatabase.DbCallback() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                Uri calendarUri = CalendarProvider.eventsUri;
                // Every provider event with an event_id above 0 is deleted with no calendar_id
                // filter, so the events of all accounts go.
                K9.app.getContentResolver().delete(calendarUri, "event_id> ?", new String[]{ "0" });

                // Recurrences and the child tables are emptied before Calendar, and
                // CalendarChangelog is emptied too, so no DELETED entries are left. The static
                // count is not changed here; it catches up at the next commit.
                db.execSQL("DELETE FROM " + RecurrenceDbManager.tableName);
                db.execSQL("DELETE FROM CalendarExceptions");
                db.execSQL("DELETE FROM CalendarCategories");
                db.execSQL("DELETE FROM CalendarAttendies");
                db.execSQL("DELETE FROM CalendarChangelog");
                db.execSQL("DELETE FROM Calendar");
                return null;
            }
        });
    }

}
