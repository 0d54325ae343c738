package com.melletix.k9.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

/**
 * The device's contacts with email addresses. Cursors from searchContacts have the columns _id,
 * display_name, data1 (the address) and photo_uri; getName and getEmail read the name from the
 * second column and the address from data1, so they also read the address cache's and the
 * Exchange search's cursors, which share that layout.
 */
public class Contacts {

    private static final String[] PROJECTION = {Email._ID, Email.DISPLAY_NAME, Email.DATA, Email.PHOTO_URI};

    private static Contacts instance;

    private final ContentResolver resolver;

    private Contacts(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    public static synchronized Contacts getInstance(Context context) {
        if (instance == null) {
            instance = new Contacts(context);
        }
        return instance;
    }

    /**
     * Addresses whose name or address contain the constraint (all with an empty one), by name.
     */
    public Cursor searchContacts(CharSequence constraint) {
        String like = "%" + (constraint == null ? "" : constraint.toString()) + "%";
        return resolver.query(Email.CONTENT_URI, PROJECTION,
                Email.DISPLAY_NAME + " LIKE ? OR " + Email.DATA + " LIKE ?", new String[]{like, like},
                Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    public String getName(Cursor cursor) {
        return cursor.getString(1);
    }

    public String getEmail(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Email.DATA));
    }
}
