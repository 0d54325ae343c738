/*
 * Serves an Exchange account's contacts folders from the account's local database. Each folder
 * lookup, creation and listing is passed to EasLocalStoreHelper with this store's database and
 * account. The constructor takes the host, port and credentials from the decoded store URI.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.List;

/**
 * Contacts store whose folders come from the account's local database; the server connection
 * settings are read from the account's second store URI.
 */
public class EasLocalContactsStore extends EasContactsStore {

    protected LockableDatabase database;

    @Override
    public Folder getFolder(String name) {
        return getLocalFolder(name);
    }

    public EasLocalContactsStore(Account account, Application application) throws MessagingException {
        super(account);

        // Folders reach the database only through this reference, which comes from the account's
        // local store.
        database = account.getLocalStore().getDatabase();

        ServerSettings settings;
        try {
            // A URI that fails to decode raises IllegalArgumentException. It is rethrown as a
            // checked MessagingException, so construction fails with no half-set connection
            // fields.
            settings = EasStore.decodeUri(mAccount.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }

        mHost = settings.host;
        mPort = settings.port;
        mUsername = settings.username;
        mPassword = settings.password;
        // Called last, once the host, port and credentials are assigned.
        setupHttpClient();
    }

    public AbstractLocalFolder getLocalFolder(String name) {
        // Passes the same codes, {9, 14}, as getPersonalNamespaces.
        return EasLocalStoreHelper.getOrCreateContactsFolder(name, database, new int[] { 9, 14 }, mAccount);
    }

    public LockableDatabase getDatabase() {
        return database;
    }

    public EasLocalContactsFolder getFolder(String remoteName, String name) {
        // Makes a new folder object with the single code 12 instead of looking one up.
        return EasLocalStoreHelper.createContactsFolder(name, remoteName, database, 12, mAccount);
    }

    public void createFolders(List<EasLocalContactsFolder> folders, int visibleLimit) throws UnavailableStorageException {
        EasLocalStoreHelper.createContactsFolders(folders, visibleLimit, database, mAccount);
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(FolderClass folderClass, String[] names,
            boolean forceQuery) throws MessagingException {
        return EasLocalStoreHelper.listFolders(folderClass, names, forceQuery, database,
                new int[] { 9, 14 }, mAccount);
    }
}
