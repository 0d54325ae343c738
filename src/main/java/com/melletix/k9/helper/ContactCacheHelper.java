package com.melletix.k9.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Addresses the user has written to, kept in their own database for the recipient suggestions.
 * Search cursors have the columns _id, name and data1 (the address), like the device contacts'.
 */
public class ContactCacheHelper extends SQLiteOpenHelper {

    private static final String TABLE = "contacts";

    private SQLiteDatabase database;

    public ContactCacheHelper(Context context) {
        super(context, "contact_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, name TEXT, data1 TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        resetCache(db);
    }

    public void open() {
        database = getWritableDatabase();
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    /** Adds the address once; adding it again changes nothing. */
    public void addContact(String email) {
        ContentValues values = new ContentValues();
        values.put("data1", email);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Addresses or names containing the constraint, all with an empty one. */
    public Cursor search(CharSequence constraint) {
        String like = "%" + (constraint == null ? "" : constraint.toString()) + "%";
        return getReadableDatabase().query(TABLE, new String[]{"_id", "name", "data1"},
                "data1 LIKE ? OR name LIKE ?", new String[]{like, like}, null, null, "data1");
    }

    public Cursor searchContacts(CharSequence constraint) {
        return search(constraint);
    }

    public void clearCache() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** Drops and recreates the cache table. */
    public void resetCache() {
        resetCache(getWritableDatabase());
    }

    private void resetCache(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}
