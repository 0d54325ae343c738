/*
 * Serves the events table of a local SQLite database to content resolvers. Query, insert, update
 * and delete pass selection and arguments straight to SQLiteDatabase, whatever uri they get. Each
 * write announces a change on eventsUri, which is also the notification uri of every returned
 * cursor, so open cursors learn of writes.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The calendar views' event instances: one row per stored calendar item of an account (event_id
 * is the item's id, calendar_id the account), with its days as Julian days and its times as
 * minutes after midnight. Kept in its own database; callers select with parameters.
 */
public class CalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "pl.meldetro.securemail.calendar";
    public static final Uri eventsUri = Uri.parse("content://" + AUTHORITY + "/events");

    private static final String TABLE = "events";

    /**
     * Every column of the table in creation order; Event.buildEventsFromCursor reads these names.
     */
    public static final String[] eventColumns = {
            "_id", "event_id", "calendar_id", "event", "description", "location", "organizer",
            "start", "end", "start_day", "end_day", "start_time", "end_time", "repeat", "all_day",
            "has_alarm"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file is opened only when getReadableDatabase or getWritableDatabase is
        // first called, not here, and on first use it is created at version 1 through onCreate.
        helper = new SQLiteOpenHelper(getContext(), "calendar_events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, event_id INTEGER, calendar_id TEXT,"
                        + " event TEXT, description TEXT, location TEXT, organizer TEXT, start INTEGER,"
                        + " end INTEGER, start_day INTEGER, end_day INTEGER, start_time INTEGER,"
                        + " end_time INTEGER, repeat INTEGER, all_day INTEGER, has_alarm INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Ties the cursor to eventsUri so it hears the notifyChange calls made by the write
        // methods.
        cursor.setNotificationUri(getContext().getContentResolver(), eventsUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is given for any uri.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".events";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which comes back as eventsUri with -1
        // appended.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(eventsUri, null);
        return Uri.withAppendedPath(eventsUri, Long.toString(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, and the change is announced even when count is 0.
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(eventsUri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(eventsUri, null);
        return count;
    }
}
