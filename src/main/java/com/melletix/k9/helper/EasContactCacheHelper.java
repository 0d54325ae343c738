package com.melletix.k9.helper;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

/**
 * Recipient suggestions from the Exchange account's stored contacts: one row per email address,
 * with the columns _id, display_name and data1 like the device contacts' cursors.
 */
public class EasContactCacheHelper {

    private final LockableDatabase database;

    public EasContactCacheHelper(LockableDatabase database) {
        this.database = database;
    }

    public Cursor search(CharSequence constraint) throws UnavailableStorageException {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
        String key = constraint == null ? null : constraint.toString();
        for (Contact contact : ContactsDbManager.getContacts(database, key)) {
            String name = ((contact.getFirstName() != null ? contact.getFirstName() + " " : "")
                    + (contact.getLastName() != null ? contact.getLastName() : "")).trim();
            for (String email : new String[]{contact.getEmail1Address(), contact.getEmail2Address(),
                    contact.getEmail3Address()}) {
                if (email != null && email.length() > 0) {
                    cursor.addRow(new Object[]{contact.getContactId(), name.length() > 0 ? name : null, email});
                }
            }
        }
        return cursor;
    }
}
