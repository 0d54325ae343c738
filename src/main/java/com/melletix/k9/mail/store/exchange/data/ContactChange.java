package com.melletix.k9.mail.store.exchange.data;

import android.database.Cursor;

import com.melletix.k9.mail.store.exchange.database.ContactChangelogDbManager.ContactChangeType;

public class ContactChange {

    private long changeId;
    private long contactId;

    private ContactChangeType changeType;

    /**
     * Columns are read by position in ContactChangelogDbManager.columns order: 0 Id, 1 ContactId,
     * 2 ContactChangeType ordinal.
     */
    public ContactChange(Cursor cursor) {
        changeId = cursor.getLong(0);
        contactId = cursor.getLong(1);
        changeType = ContactChangeType.values()[cursor.getInt(2)];
    }

}
