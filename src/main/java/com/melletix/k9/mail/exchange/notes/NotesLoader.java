/*
 * Loads the account's notes from its local database on a background thread, narrowed by an
 * optional search key taken from the params bundle. The constructor looks up the database, and
 * loadNotes repeats that lookup if it is still null. loadNotes then asks
 * NotesDbManager.searchNotes for matches. Any storage or messaging failure is printed and an empty
 * list is returned.
 */
package com.melletix.k9.mail.exchange.notes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import java.util.ArrayList;
import java.util.List;

public class NotesLoader extends AsyncTaskLoader {
    private String searchKey;
    private LockableDatabase database;
    private final Account account;

    /**
     * Loads when started: a loader restartLoader kept waiting behind a running one starts when that
     * one ends, and the load forced on it before had nobody to deliver to.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        return loadNotes();
    }


    public NotesLoader(Context context, Account account, Bundle params) {
        super(context);
        this.account = account;
        try {
            if (params != null) {
                // A null bundle leaves searchKey null, which is passed as is to searchNotes.
                this.searchKey = params.getString("search_key");
            }
            this.database = account.getLocalStore().getDatabase();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public List<Note> loadNotes() {
        List<Note> results = new ArrayList<Note>();
        try {
            if (database == null) {
                database = account.getLocalStore().getDatabase();
            }
            results = NotesDbManager.searchNotes(database, searchKey);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        return results;
    }


}
