/*
 * Gives local access to the calendar folders of one Exchange account. The constructor fetches the
 * account's local database once and decodes the store URI into host, port and credentials before
 * setting up the HTTP client. Folder lookup, creation, refresh and listing all hand that database
 * and the account to EasLocalStoreHelper. removeDeleted compares the calendar ids in the local
 * Calendar table with events held by CalendarProvider and deletes events that have no match.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local storage store
 */
public class EasLocalCalendarStore extends EasCalendarStore {
    /**
     * Fetched once in the constructor; every helper call in this store reuses it.
     */
    protected LockableDatabase database;

    @Override
    public Folder getFolder(String easServerId) {
        // The server id is handed to getLocalFolder as its databaseId, so lookup and creation
        // follow that method.
        return getLocalFolder(easServerId);
    }

    public EasLocalCalendarStore(Account account
            , Application application
    ) throws MessagingException {
        super(account);

        // A failure here propagates as MessagingException and no store is built.
        database = account.getLocalStore().getDatabase();

        ServerSettings settings;
        try {
            // A malformed store URI surfaces as MessagingException with the
            // IllegalArgumentException as cause.
            settings = EasStore.decodeStoreUri(mAccount.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }

        mHost = settings.host;
        mPort = settings.port;
        mUsername = settings.username;
        mPassword = settings.password;
        // Host, port and credentials are all assigned before setupHttpClient runs.
        setupHttpClient();
    }


    public AbstractLocalFolder getLocalFolder(String databaseId) {
        int[] calendarType = {8, 13};
        // The helper fetches or creates the folder, given the id and the two folder type codes in
        // calendarType.
        return EasLocalStoreHelper.getOrCreateCalendarFolder(databaseId
                , database, calendarType, mAccount);
    }

    public LockableDatabase getDatabase() {
        return database;
    }


    /**
     * Removes the account's calendar view events whose calendar is no longer stored.
     */
    public void removeDeleted(Account account) {
        // Collects every CalendarId in the Calendar table, across all folders, before the provider
        // is queried.
        final Set<String> stored = new HashSet<String>();
        try {
            database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    Cursor cursor = db.rawQuery("SELECT CalendarId FROM Calendar", null);
                    while (cursor.moveToNext()) {
                        stored.add(cursor.getString(0));
                    }
                    cursor.close();
                    return null;
                }
            });
        } catch (UnavailableStorageException e) {
            // When storage is unavailable the method returns without deleting anything.
            e.printStackTrace();
            return;
        }
        ContentResolver resolver = K9.app.getContentResolver();
        String[] accountId = {account.getUuid()};
        // Events are selected by using the account uuid as calendar_id.
        Cursor events = resolver.query(CalendarProvider.eventsUri, new String[]{"event_id"}, "calendar_id=?", accountId, null);
        if (events == null) {
            return;
        }
        while (events.moveToNext()) {
            // Example: stored ids "a" and "b" with events "a" and "c" delete only "c"; the delete
            // also filters on calendar_id, so rows of other accounts are untouched.
            if (!stored.contains(events.getString(0))) {
                resolver.delete(CalendarProvider.eventsUri, "event_id=? AND calendar_id=?",
                        new String[]{events.getString(0), accountId[0]});
            }
        }
        events.close();
    }

    public EasLocalCalendarFolder createFolder(String name, String remoteName) {

        // Creates the folder through the helper with type code 12.
        return EasLocalStoreHelper.createCalendarFolder(name, remoteName, database, 12, mAccount);
    }

    public void refreshCalendarFolders(List<EasLocalCalendarFolder> localFolders, int visibleLimit)
            throws UnavailableStorageException {
        EasLocalStoreHelper.createCalendarFolders(localFolders, visibleLimit, database, mAccount);
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(Folder.FolderClass folderClass
            , String[] excludeFolders, boolean forceQuery) throws MessagingException {

        // Same type codes as getLocalFolder, so listing covers the same folder types as lookup.
        int[] calendarType = {8, 13};

        return EasLocalStoreHelper.listFolders(folderClass,
                excludeFolders,
                forceQuery, database, calendarType, mAccount);
    }
}
