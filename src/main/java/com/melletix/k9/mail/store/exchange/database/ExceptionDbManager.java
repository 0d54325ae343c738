/*
 * Persists Exception records in the Exception table and reloads them with their categories and
 * attendees. saveException picks insert or update from the record's id, writes the fields built by
 * toContentValues, then rewrites the attendee links through ExceptionAttendeesDbManager.
 * loadExceptions reads rows in batches of ids, maps each column back to a field, and fills in
 * categories and attendees through their own managers for every row. Dates are stored as
 * millisecond timestamps, with null kept for an absent date.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Exception;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExceptionDbManager {

    /**
     * The order must match the cursor indices 0 to 17 read in loadExceptions, so adding or moving
     * a column means changing both.
     */
    private static final String[] exceptionProjection = new String[] {
            "Exception.ExceptionId",
            "Exception.Deleted",
            "Exception.ExceptionStartTime",
            "Exception.Subject",
            "Exception.StartTime",
            "Exception.EndTime",
            "Exception.Body",
            "Exception.Location",
            "Exception.Sensitivity",
            "Exception.BusyStatus",
            "Exception.AllDayEvent",
            "Exception.Reminder",
            "Exception.DtStamp",
            "Exception.MeetingStatus",
            "Exception.AppointmentReplyTime",
            "Exception.ResponseType",
            "Exception.OnlineMeetingConfLink",
            "Exception.OnlineMeetingExternalLink",
    };

    private static void insertException(final SQLiteDatabase db, final Exception e) {
        // db.insert returns the new row id, or -1 on failure, and that value becomes the
        // exception's id so the attendee links written below point at it.
        long exceptionId = db.insert("Exception", null, toContentValues(e));
        e.setExceptionId(exceptionId);

        ExceptionAttendeesDbManager.deleteExceptionAttendees(db, e);

        // Each attendee id is set to -1, the value this code uses for a record not yet stored,
        // before the attendees are saved again.
        for(Attendee a : e.getExceptionAttendees()) {
            a.setAttendeeId(-1);
        }
        ExceptionAttendeesDbManager.saveExceptionAttendees(db, e);
    }

    private static void updateException(final SQLiteDatabase db, final Exception e) {
        // ExceptionId is not among the values, so the update never changes the key.
        db.update("Exception",
                toContentValues(e),
                "ExceptionId = ?",
                new String[] {"" + e.getExceptionId()});

        ExceptionAttendeesDbManager.deleteExceptionAttendees(db, e);

        for(Attendee a : e.getExceptionAttendees()) {
            a.setAttendeeId(-1);
        }
        ExceptionAttendeesDbManager.saveExceptionAttendees(db, e);

    }

    public static void deleteException(final SQLiteDatabase db, final Exception e) {
        // Removes the exception row, then its attendee link rows.
        db.delete("Exception",
                "ExceptionId = ?",
                new String[] {""+e.getExceptionId()});

        ExceptionAttendeesDbManager.deleteExceptionAttendees(db, e);
    }

    public static void saveException(final SQLiteDatabase db, final Exception e) {
        // An id of -1 marks an exception not yet stored; any other id updates the row with that
        // ExceptionId.
        if(e.getExceptionId() == -1) {
            insertException(db, e);
        } else {
            updateException(db, e);
        }
    }

    private static ContentValues toContentValues(final Exception e) {
        // ExceptionId is left out so that an insert gets its id from the database.
        ContentValues values = new ContentValues();

        // SQLite stores booleans as the integers 1 or 0, which loadExceptions reads back with
        // getInt.
        values.put("Deleted", e.isDeleted());
        // Dates become milliseconds since the epoch; a null date stores SQL NULL, which
        // loadExceptions turns back into null via isNull.
        values.put("ExceptionStartTime", e.getExceptionStartTime() != null ? e.getExceptionStartTime().getTime() : null);
        values.put("Subject", e.getSubject());
        values.put("StartTime", e.getStartTime() != null ? e.getStartTime().getTime() : null);
        values.put("EndTime", e.getEndTime() != null ? e.getEndTime().getTime() : null);
        values.put("Body", e.getBody());
        values.put("Location", e.getLocation());
        values.put("Sensitivity", e.getSensitivity());
        values.put("BusyStatus", e.getBusyStatus());
        values.put("AllDayEvent", e.isAllDayEvent());
        values.put("Reminder", e.getReminder());
        values.put("DtStamp", e.getDtStamp() != null ? e.getDtStamp().getTime() : null);
        values.put("MeetingStatus", e.getMeetingStatus());
        values.put("AppointmentReplyTime", e.getAppointmentReplyTime() != null ? e.getAppointmentReplyTime().getTime() : null);
        values.put("ResponseType", e.getResponseType());
        values.put("OnlineMeetingConfLink", e.getOnlineMeetingConfLink());
        values.put("OnlineMeetingExternalLink", e.getOnlineMeetingExternalLink());

        return values;
    }

    public static ArrayList<Exception> loadExceptions(final SQLiteDatabase db, final List<Long> exceptionIds) {

        ArrayList<Exception> exceptionList = new ArrayList<Exception>();
        // An empty id list skips the loop and returns an empty list.
        int numberOfexceptions = exceptionIds.size();

        // ids are queried in batches of this size
        final int LIMIT = 10;
        // Start of the current batch; it is always a multiple of LIMIT.
        int offset = 0;

        while  (offset < numberOfexceptions) {

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Exception");

            final String qbString = "ExceptionId in (";

            StringBuilder sb = new StringBuilder(qbString);

            List<String> queryParams = new ArrayList<String>();

            // For example, 23 ids give the batches 0-9, 10-19 and 20-22, and the last one is built
            // as "ExceptionId in (?, ?, ?)".
            for(int i=offset ; i<offset+LIMIT && i<numberOfexceptions; i++) {
                // Because offset is a multiple of LIMIT, i%LIMIT is 0 only for the first id of a
                // batch, which therefore gets no leading comma.
                if( i%LIMIT != 0) {
                    sb.append(", ");
                }
                sb.append("?");
                queryParams.add(String.valueOf(exceptionIds.get(i)));
            }
            sb.append(")");

            Cursor cursor = null;
            try {
                // No sort order is requested, so rows come back in whatever order SQLite returns
                // them, not in the order of exceptionIds.
                cursor = qb.query(db, exceptionProjection, sb.toString(), (String[]) queryParams.toArray(new String[queryParams.size()]),
                        null, null, null);

                while (cursor.moveToNext()) {
                    Exception e = new Exception();
                    e.setExceptionId(cursor.getLong(0));
                    // Any nonzero stored value counts as true.
                    e.setDeleted(cursor.getInt(1) == 0 ? false : true);
                    e.setExceptionStartTime(cursor.isNull(2) ? null : new Date(cursor.getLong(2)));
                    e.setSubject(cursor.getString(3));
                    e.setStartTime(cursor.isNull(4) ? null : new Date(cursor.getLong(4)));
                    e.setEndTime(cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
                    e.setBody(cursor.getString(6));
                    e.setLocation(cursor.getString(7));
                    e.setSensitivity(cursor.getInt(8));
                    e.setBusyStatus(cursor.getInt(9));
                    e.setAllDayEvent(cursor.getInt(10) == 0 ? false : true);
                    e.setReminder(cursor.getInt(11));
                    e.setDtStamp(cursor.isNull(12) ? null : new Date(cursor.getLong(12)));
                    e.setMeetingStatus(cursor.getInt(13));
                    e.setAppointmentReplyTime(cursor.isNull(14) ? null : new Date(cursor.getLong(14)));
                    e.setResponseType(cursor.getInt(15));
                    e.setOnlineMeetingConfLink(cursor.getString(16));
                    e.setOnlineMeetingExternalLink(cursor.getString(17));

                    // load the Exceptions details
                    e.setExceptionCategories(ExceptionCategoriesDbManager.loadExceptionCategories(db, e));
                    e.setExceptionAttendees(ExceptionAttendeesDbManager.loadExceptionAttendees(db, e));
                    exceptionList.add(e);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Moves on to the next batch; the inner loop's bound cuts the last batch short at
            // numberOfexceptions.
            offset+=LIMIT;
        }
        return exceptionList;
    }
}
