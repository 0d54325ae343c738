/*
 * Provides one Exchange ActiveSync tasks store per account, along with the folders it exposes.
 * Instances are cached in static maps keyed by account uuid, and each instance keeps its folders
 * by remote id. While the store's sync key is "0", the folder map is filled from a FolderSync
 * request; otherwise an empty map is rebuilt from the local tasks store. The FolderSync path also
 * records the tasks folder name on the account and gives nested folders display names prefixed
 * with their parent's name. The folders then use this store as their HTTP transport.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.RetryAfterProvisioningException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.exchange.EasTooManyFrequentRequests;
import com.melletix.k9.mail.store.AbstractStore;
import com.melletix.k9.mail.store.EasPusher;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.adapter.TasksFolderSyncParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Access point for the tasks of an Exchange ActiveSync account.
 */
public class EasTasksStore extends AbstractStore {
    /**
     * Remote stores keyed by account uuid; getStore fills it and removeStore drops an entry.
     */
    protected static ConcurrentHashMap<String, EasTasksStore> storesByAccount =
            new ConcurrentHashMap<String, EasTasksStore>();

    /**
     * Local tasks stores keyed by account uuid; it is a plain HashMap, used here only inside
     * static synchronized methods.
     */
    protected static HashMap<String, EasLocalTasksStore> localStores =
            new HashMap<String, EasLocalTasksStore>();

    /**
     * This store's folders keyed by remote id; every read and rewrite in this class holds this
     * map's lock.
     */
    private HashMap<String, EasTasksStore$EasTasksFolder> folders = new HashMap<String, EasTasksStore$EasTasksFolder>();

    /**
     * Takes host, port and credentials from the account's store URI and the secure flag from the
     * account's local store, then sets up the HTTP client; a malformed URI surfaces as a
     * MessagingException.
     */
    public EasTasksStore(Account mAccount) throws MessagingException {
        this.mAccount = mAccount;

        ServerSettings settings;
        try {
            settings = EasStore.decodeUri(mAccount.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }
        mHost = settings.host;
        mPort = settings.port;
        mUsername = settings.username;
        mPassword = settings.password;
        mSecure = mAccount.getLocalStore().isSecure();
        setupHttpClient();
    }

    /**
     * Returns the cached local store for the account, or builds and caches one; if building fails,
     * null is returned and nothing is cached, so the next call tries again.
     */
    public static synchronized EasLocalTasksStore getLocalStore(Account mAccount, Application mApplication) {
        EasLocalTasksStore store = localStores.get(mAccount.getUuid());
        if (store == null) {
            try {
                store = new EasLocalTasksStore(mAccount, mApplication);
                localStores.put(mAccount.getUuid(), store);
            } catch (MessagingException e) {
                e.printStackTrace();
                store = null;
            }
        }

        return store;
    }

    /**
     * Returns the cached store for the account, building one when it is absent. For an account
     * still being created, any cached entry is dropped and the new store is not cached, so each
     * call during creation builds a fresh store. A URI starting with "local" throws a
     * RuntimeException.
     */
    public static synchronized EasTasksStore getStore(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        String description = account.getUuid();

        if (account.isNewAccount(K9.app)) {
            /*
             * If we are getting this store during account creation, we may have a cached
             * unusable store stored in the MAP.
             */
            storesByAccount.remove(description);
        }

        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        EasTasksStore store = storesByAccount.get(description);
        if (store == null) {
            store = new EasTasksStore(account);
            if (!account.isNewAccount(K9.app)) {
                storesByAccount.put(description, store);
            }
        }

        if (store == null) {
            throw new MessagingException("Unable to locate an applicable Store for " + uri);
        }
        return store;
    }

    /**
     * Refetches the folder list from the server, then re-adds the folders known to the local tasks
     * store into the same map.
     */
    public void refreshFolders() throws MessagingException {
        this.syncFolders();
        this.buildAuthStrings();
    }

    @Override
    public String getStoreType() {
        return AbstractStore.StoreType.TASKS.name();
    }

    @Override
    public Folder getFolder(String name) {
        // While the store sync key is "0", the folder list is fetched from the server first;
        // failures are only logged, and the lookup falls back to whatever the map holds.
        if (this.getStoreSyncKey().equals("0")) {
            try {
                this.syncFolders();
            } catch (MessagingException e) {
                MLog.error("mySecureMail", "Exception encountered while fetching the initial folder list", e);
            } catch (RuntimeException e) {
                MLog.error("mySecureMail", "RuntimeException encountered while fetching the initial folder list", e);
            }
        }
        Folder folder = null;
        synchronized ( folders ) {
            // An empty map is refilled from the local tasks store before the lookup by remote id.
            if ( folders.isEmpty() ) {
                this.buildAuthStrings();
            }
            folder = folders.get(name);
        }
        return folder;
    }

    /**
     * Creates a folder of type 7 for each folder the local tasks store lists, keyed by remote id,
     * replacing any entry with the same id. A null local store changes nothing, and a
     * MessagingException is only logged.
     */
    private void buildAuthStrings() {
        try {
            EasLocalTasksStore store = mAccount.getLocalTasksStore();
            if (store != null) {
                List<? extends Folder> folders = store.getPersonalNamespaces(false);
                synchronized ( this.folders  ) {
                    for (Folder f : folders) {
                        // 7 is the folder type of the tasks folder
                        EasTasksStore$EasTasksFolder easF = new EasTasksStore$EasTasksFolder(this, f.getName(),
                                f.getRemoteName(), 7);
                        this.folders.put(f.getRemoteName(), easF);
                        easF.setSyncKey(easF.getSyncKey());
                    }
                }
            }
        } catch (MessagingException e) {
            MLog.error("mySecureMail", "Exception encountered while restoring folders from the local store", e);
        }
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(Folder.FolderClass folderClass, String[] excludeFolders, boolean forceListAll)
            throws MessagingException {
        List<? extends Folder> folders = new LinkedList<Folder>();
        // In the initial state (sync key "0") the list comes from the server. Only
        // RuntimeException is caught there, so a MessagingException reaches the caller. Otherwise
        // a copy of the map's folders is returned, so later map changes do not affect it.
        if (this.getStoreSyncKey().equals("0")) {
            try {
                folders = this.syncFolders();
            } catch (RuntimeException e) {
                MLog.error(e.toString());
                e.printStackTrace();
            }
        } else {
            synchronized ( this.folders ) {
                if ( this.folders.isEmpty() ) {
                    this.buildAuthStrings();
                }
                folders = new ArrayList<Folder>( this.folders.values() );
            }
        }
        return folders;
    }

    /**
     * Posts a FolderSync request carrying the store sync key and lets TasksFolderSyncParser fill
     * the list. A provisioning demand resends once; a second demand, or any IOException, becomes a
     * MessagingException. Authentication errors, a true result from parse() and unexpected HTTP
     * codes throw RuntimeException. A 503 is first passed to handleRetryAfterHeader and then
     * thrown as a MessagingException wrapping EasTooManyFrequentRequests.
     */
    private List<? extends Folder> syncFolders() throws MessagingException, RuntimeException {
        LinkedList<Folder> folders = new LinkedList<Folder>();

        boolean loop = true;
        int loopCount = 0;
        while ( loop ) {
            try {
                Serializer s = new Serializer();
                s.start(470).start(466)
                        .text( this.getStoreSyncKey())
                        .end().end().done();
    
                /*
                 * Send the request to the server
                 */
                HttpResponse resp = this.sendHttpClientPost("FolderSync", s.toByteArray());
                try {
                    int code = resp.getStatusLine().getStatusCode();
                    if (code == HttpStatus.SC_OK) {
                        HttpEntity entity = resp.getEntity();
                        // A zero content length skips parsing and leaves the list empty, so the
                        // map below is cleared; an unknown length (-1) is still parsed.
                        int len = (int) entity.getContentLength();
                        if (len != 0) {
                            InputStream is = entity.getContent();
                            TasksFolderSyncParser p = new TasksFolderSyncParser(is, this, folders);
                            if (p.parse()) {
                                throw new RuntimeException();
                            }
                        }
                    } else if (this.isProvisionError(code)) {
                        if (this.tryProvision()) {
                            throw new RetryAfterProvisioningException("provisioning required:");
                        } else {
                            throw new MessagingException("provisioning required:");
                        }
                    } else if (this.isAuthError(code)) {
                        throw new RuntimeException();
                    } else {
                        MLog.warn("mySecureMail", "FolderSync response error: " + code);
                        if (code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                            this.handleRetryAfterHeader(resp);
                            EasTooManyFrequentRequests ue = new EasTooManyFrequentRequests("Eas server unavailable");
                            throw new MessagingException("io", ue, ue.status);
                        } else {
                            throw new RuntimeException("FolderSync response error: " + code);
                        }
                    }
                } catch (Parser.EasNeedsProvisioningException e) {
                    if (this.tryProvision()) {
                        throw new RetryAfterProvisioningException("provisioning required:");
                    } else {
                        throw new MessagingException("provisioning required:");
                    }
                } finally {
                    this.reclaimConnection(resp);
                }
                loop = false;
            } catch (RetryAfterProvisioningException e) {
                if (loopCount < 1) {
                    // run the request once more after provisioning
                    loop = true;
                    loopCount++;
                } else {
                    // We've already tried once.  Throw the error.
                    throw new MessagingException("provisioning required:");
                }
            } catch (IOException e) {
                throw new MessagingException("io", e);
            }
        }  // end while(loop)
        
        // The map is replaced by the parsed folders. Each folder of type 7 sets the account's
        // tasks folder name, so when several have type 7 the last one in list order wins.
        synchronized (this.folders) {
            this.folders.clear();
            for ( Folder folder : folders ) {
                EasTasksStore$EasTasksFolder  easTasksFolder = (EasTasksStore$EasTasksFolder) folder;
                this.folders.put(easTasksFolder.getRemoteName(), easTasksFolder);
                if (easTasksFolder.getFolderType() == 7)
                    mAccount.setTasksFolderName(easTasksFolder.getName());
                easTasksFolder.setSyncKey(easTasksFolder.getSyncKey());
            }
            // refresh account structure to include new tasks folder name
            mAccount.savePreferences(Preferences.getPreferences(K9.app));
            // prefix nested folders with the names of their parents
            buildFolderPaths(this.folders);
            return folders;
        }
    }

    /**
     * Visits every folder whose parent id is set and not "0", and prefixes its display name with
     * its parent's name; for example, parent "Work" and child "Urgent" give the child the display
     * name "Work/Urgent".
     */
    private void buildFolderPaths(HashMap<String, EasTasksStore$EasTasksFolder> folders) {
        Iterator<Map.Entry<String, EasTasksStore$EasTasksFolder>> entryIterator = folders.entrySet().iterator();

        EasTasksStore$EasTasksFolder folder;
        String parentId;
        while (entryIterator.hasNext()) {
            Map.Entry<String, EasTasksStore$EasTasksFolder> entry = entryIterator.next();

            folder = entry.getValue();
            parentId = folder.getParentId();
            if (parentId != null && !parentId.equals("0")) {
                this.buildFolderPath(entry.getValue(), folders);
            }
        }
    }

    /**
     * Recurses into the parent first when the parent has a parent of its own, then sets the
     * display name and clears the parent id. The cleared id makes later visits skip this folder,
     * so it is not prefixed a second time in the same pass. A parent id missing from the map
     * leaves the folder unchanged.
     */
    private void buildFolderPath(EasTasksStore$EasTasksFolder folder, HashMap<String, EasTasksStore$EasTasksFolder> folders) {

        EasTasksStore$EasTasksFolder parentFolder = folders.get(folder.getParentId());
        if (parentFolder != null) {
            String grandParentId = parentFolder.getParentId();
            if (grandParentId != null && !grandParentId.equals("0")) {
                this.buildFolderPath(parentFolder, folders);
            }
            folder.setDisplayName(parentFolder.getName() + "/" + folder.getName());
            folder.setParentId(null);
        }
    }

    /**
     * Builds one pusher over the account's mail, contacts, calendar and notes stores plus this
     * store; on a MessagingException the trace is printed and null is returned.
     */
    @Override
    public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver, PushReceiver calendarReceiver, PushReceiver notesReceiver, PushReceiver tasksReceiver) {
        EasPusher p = null;
        try {
            p = new EasPusher((EasStore)mAccount.getRemoteStore(), mAccount.getContactsStore(), mAccount.getCalendarStore(), mAccount.getNotesStore(), this, mailReceiver, contactsReceiver, calendarReceiver, notesReceiver, tasksReceiver, mAccount);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return p;
    }

    
    /*
     * Static methods to manage the static maps
     */
    public static synchronized void removeLocalStore(String uuid) throws Exception {
        // Dropping the cached entry makes the next getLocalStore or getStore call for that uuid
        // build a new instance.
        localStores.remove(uuid);
    }

    public static synchronized void removeStore(String uuid) throws Exception {
        storesByAccount.remove(uuid);
    }
}
