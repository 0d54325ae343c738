/*
 * Loads the account's Exchange contacts from its local store database on a background thread,
 * optionally narrowed by a "search_key" value from the bundle. The constructor captures the search
 * key and database. Each start forces a load, and loadInBackground delegates to loadContacts,
 * which queries ContactsDbManager.
 */
package com.melletix.k9.mail.exchange.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsLoader extends AsyncTaskLoader<List<com.melletix.k9.mail.store.exchange.data.Contact>> {

    private String searchKey;
    private LockableDatabase database;

    public ContactsLoader(Context context, Account account, Bundle bundle) {
        super(context);
        try {
            if (bundle != null) {
                searchKey = bundle.getString("search_key");
            }
            // If the local store cannot be opened, the exception is only printed and database
            // stays null for later queries.
            database = account.getLocalStore().getDatabase();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads when started: a loader restartLoader kept waiting behind a running one starts when that
     * one ends, and the load forced on it before had nobody to deliver to.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<com.melletix.k9.mail.store.exchange.data.Contact> loadInBackground() {
        return loadContacts();
    }

    public List<com.melletix.k9.mail.store.exchange.data.Contact> loadContacts() {
        // Starts with an empty list, so unavailable storage yields an empty result rather than an
        // exception.
        ArrayList<com.melletix.k9.mail.store.exchange.data.Contact> contacts = new ArrayList<>();
        try {
            contacts = ContactsDbManager.getContacts(database, searchKey);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
        return contacts;
    }
}
