package com.melletix.k9.mail.store.schema;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.LockableDatabase;

/**
 * The tables of an account's local store and how older versions of them are brought up to date.
 */
public abstract class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {

    protected final Account account;

    public StoreSchemaDefinition(Account account) {
        this.account = account;
    }

    /** True when the table has a column of this name. */
    protected static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(1))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
