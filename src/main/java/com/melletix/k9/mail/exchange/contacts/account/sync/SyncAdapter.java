/*
 * Mirrors the contacts held for each Exchange mail account into the device contacts provider when
 * the system runs a sync for the matching device account. onPerformSync picks the mail accounts
 * whose address equals the device account's name, reads their stored contacts and hands them to
 * syncContacts. That method maps the account's existing raw contacts by source id. It then builds
 * one batch that inserts new raw contacts, clears and rewrites the data rows of known ones, and
 * deletes those that no stored contact claims, and applies the batch in a single call. newData and
 * addTyped build the data-row inserts, linking a new raw contact by back reference.
 */
package com.melletix.k9.mail.exchange.contacts.account.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the contacts of an Exchange account's local store into the device contacts, as raw
 * contacts of the synced device account (the account whose name is the mail account's address).
 * A raw contact is keyed by the Exchange uid (its source id): one that is stored again gets its
 * data rows rewritten, one no longer stored is deleted.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(android.accounts.Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Every mail account is checked, and only ones with Exchange support whose address matches
        // the device account name, ignoring case, are synced. An address shared by two such mail
        // accounts therefore syncs both into the same device account.
        for (Account k9Account : Preferences.getPreferences(getContext()).getAccounts()) {
            if (!k9Account.supportsEas() || !account.name.equalsIgnoreCase(k9Account.getEmail())) {
                continue;
            }
            // Failures are caught per mail account, so a failing store is logged and counted as an
            // I/O error in the sync result while the loop goes on to the rest.
            try {
                List<Contact> contacts = ContactsDbManager.getContacts(k9Account.getLocalStore().getDatabase(), null);
                syncContacts(account, contacts, provider, syncResult);
            } catch (Exception e) {
                MLog.error(MLog.getTag(this), "Contacts sync failed", e);
                syncResult.stats.numIoExceptions++;
            }
        }
    }

    private void syncContacts(android.accounts.Account account, List<Contact> contacts,
                              ContentProviderClient provider, SyncResult syncResult) throws Exception {
        // Both URIs carry the sync-adapter flag and the account, so the provider treats the reads
        // and writes as coming from this account's sync adapter.
        Uri rawContactsUri = asSyncAdapter(RawContacts.CONTENT_URI, account);
        Uri dataUri = asSyncAdapter(Data.CONTENT_URI, account);

        // Maps source id to raw contact id for each raw contact this account already owns; entries
        // still left after the contact loop are the stale ones.
        Map<String, Long> existing = new HashMap<String, Long>();
        Cursor cursor = provider.query(rawContactsUri, new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 1 is SOURCE_ID and column 0 is _ID, in the projection's order.
                    existing.put(cursor.getString(1), cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Contact contact : contacts) {
            // Removing rather than reading marks the raw contact as still in use, so the
            // stale-contact loop below does not delete it.
            Long rawContactId = existing.remove(contact.getUid());
            // This is the index the raw-contact insert takes in the batch, and the data rows of a
            // new contact refer to it. For example, with an empty batch back is 0, and the name
            // and phone rows added next point at the result of operation 0. For a known contact
            // the value is passed but not used.
            int back = ops.size();
            if (rawContactId == null) {
                ops.add(ContentProviderOperation.newInsert(rawContactsUri)
                        .withValue(RawContacts.ACCOUNT_NAME, account.name)
                        .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(RawContacts.SOURCE_ID, contact.getUid())
                        .build());
                syncResult.stats.numInserts++;
            } else {
                // All data rows of the known contact are removed ahead of the fresh ones in the
                // same batch, so the rewrite replaces rather than duplicates them. Every known
                // contact counts as an update, whether it changed or not.
                ops.add(ContentProviderOperation.newDelete(dataUri)
                        .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactId)})
                        .build());
                syncResult.stats.numUpdates++;
            }
            // A name row is written when any of the three parts is non-empty; an empty part is
            // still written with its value.
            if (notEmpty(contact.getFirstName()) || notEmpty(contact.getMiddleName()) || notEmpty(contact.getLastName())) {
                ops.add(newData(dataUri, rawContactId, back, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
                        .withValue(StructuredName.MIDDLE_NAME, contact.getMiddleName())
                        .withValue(StructuredName.FAMILY_NAME, contact.getLastName())
                        .build());
            }
            // Each non-empty address becomes its own work email row; null or empty ones are
            // skipped by addTyped.
            for (String email : new String[]{contact.getEmail1Address(), contact.getEmail2Address(),
                    contact.getEmail3Address()}) {
                addTyped(ops, dataUri, rawContactId, back, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email, Email.TYPE_WORK);
            }
            addTyped(ops, dataUri, rawContactId, back, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER,
                    contact.getMobilePhoneNumber(), Phone.TYPE_MOBILE);
            addTyped(ops, dataUri, rawContactId, back, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER,
                    contact.getHomePhoneNumber(), Phone.TYPE_HOME);
            addTyped(ops, dataUri, rawContactId, back, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER,
                    contact.getBusinessPhoneNumber(), Phone.TYPE_WORK);
        }
        // These are raw contacts whose source id no stored contact claimed.
        for (Long staleId : existing.values()) {
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(rawContactsUri, staleId)).build());
            syncResult.stats.numDeletes++;
        }
        // Every operation goes to the provider in one call; nothing is sent when there are no
        // contacts and no stale raw contacts.
        if (!ops.isEmpty()) {
            provider.applyBatch(ops);
        }
    }

    /** An email or phone row of the given type (Email.TYPE and Phone.TYPE are one column); none for an empty value. */
    private static void addTyped(List<ContentProviderOperation> ops, Uri dataUri, Long rawContactId,
                                 int backReference, String mimeType, String column, String value, int type) {
        if (notEmpty(value)) {
            ops.add(newData(dataUri, rawContactId, backReference, mimeType)
                    .withValue(column, value)
                    .withValue(Phone.TYPE, type)
                    .build());
        }
    }

    /** A data row of a raw contact; a new one is referred to by its insert's position in the batch. */
    private static ContentProviderOperation.Builder newData(Uri dataUri, Long rawContactId, int backReference,
                                                            String mimeType) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(dataUri)
                .withValue(Data.MIMETYPE, mimeType);
        // A null id means the raw contact is inserted earlier in this batch, so its id is taken
        // from the result at backReference when the batch runs.
        if (rawContactId == null) {
            return builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        }
        return builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
    }

    private static boolean notEmpty(String value) {
        // Null and the empty string both count as empty; whitespace does not.
        return value != null && value.length() > 0;
    }

    private static Uri asSyncAdapter(Uri uri, android.accounts.Account account) {
        // Appends caller_is_syncadapter=true plus the account name and type as query parameters.
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }
}
