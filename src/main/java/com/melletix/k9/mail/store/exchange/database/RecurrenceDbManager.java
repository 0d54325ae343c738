/*
 * Maps Recurrence objects to rows of the Recurrence table and back, working on a database handle
 * supplied by the caller rather than running its own callback. saveRecurrence chooses between
 * insert and update by the id, and the insert writes the generated key back into the object.
 * getRecurrence rebuilds an object from the positional columns of recurrenceColumns.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Recurrence;

import java.util.Date;

public class RecurrenceDbManager {

    public static String tableName = "Recurrence";

    /**
     * getRecurrence reads these columns by position, so their order must match the indexes used
     * there.
     */
    private static String[] recurrenceColumns = { "Recurrence.RecurrenceId", "Recurrence.Type",
            "Recurrence.Start", "Recurrence.Until", "Recurrence.Occurrences",
            "Recurrence.Interval", "Recurrence.DayOfMonth", "Recurrence.DayOfWeek",
            "Recurrence.DeadOccur", "Recurrence.WeekOfMonth", "Recurrence.MonthOfYear",
            "Recurrence.Regenerate", "Recurrence.CalendarType", "Recurrence.isLeapMonth",
            "Recurrence.FirstDayOfWeek" };

    private static void insertRecurrence(SQLiteDatabase db, Recurrence recurrence) {
        ContentValues values = toContentValues(recurrence);
        // db.insert returns the new row id, or -1 on failure, and that value becomes the
        // recurrence id. After a failure the id is -1 again, so a later save would try another
        // insert.
        long primaryKey = db.insert(tableName, null, values);
        recurrence.setRecurrenceId(primaryKey);
    }

    private static void updateRecurrence(SQLiteDatabase db, Recurrence recurrence) {
        ContentValues values = toContentValues(recurrence);
        db.update(tableName, values, "RecurrenceId = ?", new String[] { ""
                + recurrence.getRecurrenceId() });
    }

    /**
     * A null recurrence falls back to -1 as the key, so the delete still runs without
     * dereferencing null.
     */
    public static void deleteRecurrence(SQLiteDatabase db, Recurrence recurrence) {
        db.delete(
                tableName,
                "RecurrenceId = ?",
                new String[] { ""
                        + (recurrence != null ? recurrence.getRecurrenceId()
                                : -1L) });
    }

    /**
     * Returns null when no row has the id; the finally block closes the cursor in every case.
     */
    public static Recurrence getRecurrence(SQLiteDatabase db, int recurrenceId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);

        Cursor cursor = builder.query(db, recurrenceColumns, "RecurrenceId = ?",
                new String[] { "" + recurrenceId }, null, null, null);
        Recurrence recurrence = null;
        try {
            if (cursor.moveToNext()) {
                recurrence = new Recurrence();
                recurrence.setRecurrenceId(cursor.getLong(0));
                recurrence.setType(cursor.getInt(1));
                // Dates are stored as epoch milliseconds. A stored value of 0 or below is read
                // back as no date.
                recurrence.setStart(cursor.getLong(2) > 0 ? new Date(cursor.getLong(2)) : null);
                recurrence.setUntil(cursor.getLong(3) > 0 ? new Date(cursor.getLong(3)) : null);
                recurrence.setOccurrences(cursor.getInt(4));
                recurrence.setInterval(cursor.getInt(5));
                recurrence.setDayOfMonth(cursor.getInt(6));
                recurrence.setDayOfWeek(cursor.getInt(7));
                recurrence.setDeadOccur(cursor.getInt(8));
                recurrence.setWeekOfMonth(cursor.getInt(9));
                recurrence.setMonthOfYear(cursor.getInt(10));
                recurrence.setRegenerate(cursor.getInt(11));
                recurrence.setCalendarType(cursor.getInt(12));
                // The boolean column is read back as an int, so any nonzero value means true.
                recurrence.setMisLeapMonth(cursor.getInt(13) != 0);
                recurrence.setFirstDayOfWeek(cursor.getInt(14));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recurrence;
    }

    /**
     * A null recurrence is ignored. An id of -1 marks a new row to insert, and any other id
     * updates that row.
     */
    public static void saveRecurrence(SQLiteDatabase db, Recurrence recurrence) {
        if (recurrence != null) {
            if (recurrence.getRecurrenceId() == -1) {
                insertRecurrence(db, recurrence);
            } else {
                updateRecurrence(db, recurrence);
            }
        }
    }

    /**
     * RecurrenceId is left out, so inserts get a generated key and updates never change it. A
     * missing start or until date is written as SQL NULL.
     */
    private static ContentValues toContentValues(Recurrence recurrence) {
        ContentValues values = new ContentValues();
        values.put("Type", recurrence.getType());
        values.put("Start", recurrence.getStart() != null ? recurrence.getStart().getTime() : null);
        values.put("Until", recurrence.getUntil() != null ? recurrence.getUntil().getTime() : null);
        values.put("Occurrences", recurrence.getOccurrences());
        values.put("Interval", recurrence.getInterval());
        values.put("DayOfMonth", recurrence.getDayOfMonth());
        values.put("DayOfWeek", recurrence.getDayOfWeek());
        values.put("DeadOccur", recurrence.getDeadOccur());
        values.put("WeekOfMonth", recurrence.getWeekOfMonth());
        values.put("MonthOfYear", recurrence.getMonthOfYear());
        values.put("Regenerate", recurrence.getRegenerate());
        values.put("CalendarType", recurrence.getCalendarType());
        values.put("isLeapMonth", recurrence.isMisLeapMonth());
        values.put("FirstDayOfWeek", recurrence.getFirstDayOfWeek());
        return values;
    }
}
