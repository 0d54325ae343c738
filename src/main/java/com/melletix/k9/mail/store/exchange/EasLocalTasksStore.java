/*
 * Exchange task store that keeps its folders in the account's local database rather than fetching
 * them over the connection. The constructor takes the database from the account's local store,
 * decodes the store URI into host, port and credentials, and then builds the HTTP client. Folder
 * lookup, creation, saving and listing all go to EasLocalStoreHelper with the same database and
 * account, so every folder this store hands out is a local one.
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

public class EasLocalTasksStore extends EasTasksStore {

    /**
     * Taken from the account's local store in the constructor and passed to every helper call, so
     * this store and the local store share one database.
     */
    protected LockableDatabase database;

    

	@Override
	public Folder getFolder(String name) {
		
		// Any name goes through getLocalFolder, which gets or creates a local folder rather than
		// querying the server.
		return getLocalFolder(name);
	}

    public EasLocalTasksStore(Account account, Application application) throws MessagingException {
		super(account);

        // If the store URI cannot be decoded, the IllegalArgumentException is wrapped in a
        // MessagingException and the constructor fails.
        database = account.getLocalStore().getDatabase();

        ServerSettings sp = null;

        try {
			sp = EasStore.decodeUri(mAccount.getStoreUri());
		} catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }

        // The connection values are filled in before setupHttpClient runs.
        mHost = sp.host;
        mPort = sp.port;
        mUsername = sp.username;
        mPassword = sp.password;

        setupHttpClient();

	}

    public AbstractLocalFolder getLocalFolder(String folderServerId) {

        // Passes the same int array that getPersonalNamespaces passes to listFolders.
        return EasLocalStoreHelper.getOrCreateTasksFolder(
                folderServerId, database, new int[] { 7, 15 }, mAccount);
    }

	public LockableDatabase getDatabase() {
		return database;
	}

    public EasLocalTasksFolder createFolder(String serverId, String name) {
        return EasLocalStoreHelper.createTasksFolder(name,
            serverId, database, 12, mAccount);
    }

    public void saveFolders(List<EasLocalTasksFolder> folders, int visibleLimit) throws UnavailableStorageException {

        // visibleLimit is passed to the helper unchanged, and the helper may throw
        // UnavailableStorageException.
        EasLocalStoreHelper.createTasksFolders(folders, visibleLimit,
            database, mAccount);
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(FolderClass folderClass,
            String[] excludeFolders, boolean forceQuery) throws MessagingException {


        return EasLocalStoreHelper.listFolders(folderClass, excludeFolders,
                forceQuery, database, new int[] { 7,
                        15 }, mAccount);
    }
}
