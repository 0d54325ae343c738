/*
 * Per-account contacts store for an Exchange ActiveSync server: static caches keyed by account
 * uuid hand out remote and local stores, and each instance keeps a map of contacts folders keyed
 * by remote name. The map is filled either from a FolderSync request, whose parser builds the
 * folder objects, or by rebuilding folders persisted in the local contacts store. getFolder and
 * getPersonalNamespaces fetch from the server while the store sync key is "0" and can refill an
 * empty map from local data. After a fetch, nested folders get display names prefixed by their
 * parents' names.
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
import com.melletix.k9.mail.store.exchange.adapter.ContactsFolderSyncParser;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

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

public class EasContactsStore extends AbstractStore {

    /**
     * Remote stores keyed by account uuid; getStore keeps new accounts out of it.
     */
    protected static ConcurrentHashMap<String, EasContactsStore> stores = new ConcurrentHashMap<String, EasContactsStore>();

    /**
     * Local stores keyed by account uuid; this plain map is only read or changed inside the
     * synchronized static methods below.
     */
    protected static HashMap<String, EasLocalContactsStore> localStores = new HashMap<String, EasLocalContactsStore>();

    /**
     * Contacts folders keyed by remote name; the accessors here touch it inside synchronized
     * (folders).
     */
    private HashMap<String, EasContactsStore$EasContactsFolder> folders = new HashMap<String, EasContactsStore$EasContactsFolder>();

    /**
     * Connection fields come from the decoded store URI, but the secure flag comes from the
     * account's local store; setupHttpClient runs last, after all of them are assigned.
     */
    public EasContactsStore(Account mAccount) throws MessagingException {
        this.mAccount = mAccount;

        ServerSettings settings;
        try {
            settings = EasStore.decodeUri(this.mAccount.getStoreUri());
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
     * Creates and caches at most one local store per account uuid; if construction fails the error
     * is printed, null is returned and nothing is cached, so the next call tries again.
     */
    public synchronized static EasLocalContactsStore getLocalStore(final Account mAccount, Application context) {
        EasLocalContactsStore lStore = localStores.get(mAccount.getUuid());
        if (lStore == null) {
            try {
                lStore = new EasLocalContactsStore(mAccount, context);
                localStores.put(mAccount.getUuid(), lStore);
            } catch (MessagingException me) {
                me.printStackTrace();
                lStore = null;
            }
        }
        return lStore;
    }

    /**
     * While the account is new its cached store is evicted and the fresh one is not cached, so
     * every call builds a new store; once it is no longer new, the first store built is reused.
     */
    public synchronized static EasContactsStore getStore(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        String accountDescription = account.getUuid();

        if (account.isNewAccount(K9.app)) {
            stores.remove(accountDescription);
        }
        // URIs starting with "local" are rejected with an unchecked exception.
        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }
        EasContactsStore lStore = stores.get(accountDescription);
        if (lStore == null) {
            lStore = new EasContactsStore(account);
            if (!account.isNewAccount(K9.app)) {
                stores.put(accountDescription, lStore);
            }
        }

        if (lStore == null) {
            throw new MessagingException("Unable to locate an applicable Store for " + uri);
        }
        return lStore;
    }

    /**
     * Fetches the server folder list, then restores persisted folders on top, so a persisted
     * folder replaces a fetched one with the same remote name; a fetch failure propagates and
     * skips the restore.
     */
    public void buildAuthStrings() throws MessagingException {
        fetchFolderList();
        restoreFolders();
    }

    @Override
    public String getStoreType() {
        return AbstractStore.StoreType.CONTACTS.name();
    }

    @Override
    public Folder getFolder(String mailBoxId) {
        if (getStoreSyncKey().equals("0")) { // a new Store -> try to fetch folder list
            try {
                fetchFolderList();
            } catch (MessagingException e) {
                MLog.error("mySecureMail", "Exception encountered while fetching the initial folder list", e);
            } catch (RuntimeException e) {
                MLog.error("mySecureMail", "RuntimeException encountered while fetching the initial folder list", e);
            }
        }
        // Fetch failures above are only logged; the map is then rebuilt from local data if still
        // empty, and the lookup returns null when no folder has that remote name.
        synchronized (folders) {
            if (folders.isEmpty()) {
                restoreFolders();
            }
            return folders.get(mailBoxId);
        }
    }

    /**
     * Rebuilds a folder object for every folder persisted in the local contacts store, all with
     * folder type 9, using the local name as display name and the remote name as key. Entries with
     * the same key are replaced and none are removed; with no local store nothing happens.
     */
    private void restoreFolders() {
        try {
            EasLocalContactsStore localStore = mAccount.getLocalContactsStore();
            if (localStore != null) {
                List<? extends Folder> persistedFolders = localStore.getPersonalNamespaces(false);
                synchronized (folders) {
                    for (Folder lFolder: persistedFolders) {
                        EasContactsStore$EasContactsFolder folder = new EasContactsStore$EasContactsFolder(this, lFolder.getName(), lFolder.getRemoteName(), 9);
                        folders.put(lFolder.getRemoteName(), folder);
                        folder.setSyncKey(folder.getSyncKey());
                    }
                }
            }
        } catch (MessagingException e) {
            MLog.error("mySecureMail", "Exception encountered while restoring folders from the local store", e);
        }
    }

    /**
     * The three arguments are not used. While the store sync key is "0" only RuntimeException is
     * caught, so a MessagingException from the fetch reaches the caller; otherwise a copy of the
     * map's values is returned.
     */
    @Override
    public List<? extends Folder> getPersonalNamespaces(Folder.FolderClass folderClass, String[] names, boolean forceListAll)
    throws MessagingException {
        List<? extends Folder> folderList = new LinkedList<Folder>();
        if (getStoreSyncKey().equals("0")) { // a new Store -> try to fetch folder list
            try {
                folderList = fetchFolderList();
            } catch (RuntimeException e) {
                MLog.error(e.toString());
                e.printStackTrace();
            }
        }
        else {
            synchronized (folders) {
                if (folders.isEmpty()) {
                    restoreFolders();
                }
                folderList = new ArrayList<EasContactsStore$EasContactsFolder>(folders.values());
            }
        }
        return folderList;
    }

    /**
     * Posts a FolderSync carrying the store sync key, lets ContactsFolderSyncParser add folder
     * objects to a list, and then replaces the folder map with that list. A provisioning demand
     * allows one retry; auth failures, a true parse() result and error statuses other than 503
     * become RuntimeException, and 503 becomes a MessagingException after handleRetryAfterHeader
     * runs.
     */
    private List<? extends Folder> fetchFolderList() throws MessagingException, RuntimeException
    {
        LinkedList<Folder> flaccums = new LinkedList<Folder>();
        boolean firstSync = true;
        int tries = 0;
        while (firstSync) {
            try {
                try {
                    Serializer s = new Serializer();
                    s.start(470).start(466).text(getStoreSyncKey()).end().end().done();

                    HttpResponse httpResponse = sendHttpClientPost("FolderSync", s.toByteArray());

                    try {
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        if (responseCode == HttpStatus.SC_OK) {
                            HttpEntity entity = httpResponse.getEntity();
                            int len = (int)entity.getContentLength();

                            // getContentLength() returns -1 when the length is unknown, so only an
                            // explicit 0 skips parsing; a reply of unknown length is still parsed.
                            if (len != 0) {
                                InputStream is = entity.getContent();
                                ContactsFolderSyncParser p = new ContactsFolderSyncParser(is, this, flaccums);

                                if (p.parse()) {
                                    throw new RuntimeException();
                                }
                            }
                        } else {
                            if (isProvisionError(responseCode)) {
                                if (tryProvision()) {
                                    throw new RetryAfterProvisioningException("provisioning required:");
                                }
                                else
                                    throw new MessagingException("provisioning required:");
                            } else if (isAuthError(responseCode)) {
                                throw new RuntimeException();
                            }
                            MLog.error("mySecureMail", "FolderSync response error: " + responseCode);
                            if (responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                                handleRetryAfterHeader(httpResponse);
                                EasTooManyFrequentRequests e = new EasTooManyFrequentRequests ("Eas server unavailable");
                                throw new MessagingException("io", e, e.status);
                            }
                            else
                                throw new RuntimeException("FolderSync response error: " + responseCode);
                        }
                    } finally {
                        reclaimConnection(httpResponse);
                    }
                    // Reached only after a pass without exception; the provisioning catch below
                    // sets firstSync again for the single retry.
                    firstSync = false;
                } catch (Parser.EasNeedsProvisioningException e) {
                    if (tryProvision()) {
                        throw new RetryAfterProvisioningException("provisioning required:");
                    }
                    else
                        throw new MessagingException("provisioning required:");
                }
            } catch (RetryAfterProvisioningException e) {
                // retry once after provisioning
                if (tries < 1) {
                    tries++;
                    firstSync = true;
                } else
                    throw new MessagingException("provisioning required:");
            }
            catch (IOException e)
            {
                throw new MessagingException("io", e);
            }
        }
        // The map is cleared and refilled only with fetched folders; the cast needs the parser to
        // have produced EasContactsStore$EasContactsFolder objects, or ClassCastException is
        // thrown.
        synchronized(folders) {
            folders.clear();
            for (Folder folder: flaccums) {
                EasContactsStore$EasContactsFolder contactsFolder = (EasContactsStore$EasContactsFolder)folder;

                // Type 9 folders set the account's contacts folder name; with several, the last
                // one iterated wins.
                if (contactsFolder.getFolderType() == 9) {
                    mAccount.setContactsFolderName(contactsFolder.getName());
                }
                folders.put(contactsFolder.getRemoteName(), contactsFolder);
                contactsFolder.setSyncKey(contactsFolder.getSyncKey());
            }
            // Preferences are saved once, after all folders are in the map, and display paths are
            // built last.
            mAccount.savePreferences(Preferences.getPreferences(K9.app));
            buildFolderPaths(folders);
        }
        return flaccums;
    }

    /**
     * Only folders with a parent id other than null or "0" get a path; the rest keep their names.
     */
    private void buildFolderPaths(HashMap<String, EasContactsStore$EasContactsFolder> folderList)
    {
        Iterator<Map.Entry<String, EasContactsStore$EasContactsFolder>> iterator = folderList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EasContactsStore$EasContactsFolder> entry = iterator.next();
            String parent = entry.getValue().getParentId();
            if (parent != null && !parent.equals ("0")) {
                buildFolderPath(entry.getValue(), folderList);
            }
        }
    }

    // Prefixes the folder's display name with the path of its parents
    private void buildFolderPath (EasContactsStore$EasContactsFolder folder, HashMap<String, EasContactsStore$EasContactsFolder> folderList)
    {
        // For C under B under A, where A's parent is "0", the call on C first recurses on B,
        // giving B the display name of A's getName() + "/" + B's name and a null parent id, then
        // gives C B's getName() + "/" + C's name. A parent missing from the map leaves the folder
        // unchanged.
        EasContactsStore$EasContactsFolder parentFolder = folderList.get(folder.getParentId());
        if (parentFolder != null) {
            String parent = parentFolder.getParentId ();
            if (parent != null && !parent.equals ("0")) {
                buildFolderPath(parentFolder, folderList);
            }
            folder.setDisplayName(parentFolder.getName() + "/" + folder.getName());
            // Clearing the parent id makes the outer loop skip a folder already handled by
            // recursion, so no prefix is added twice.
            folder.setParentId(null);
        }
    }

    /**
     * Builds one pusher over this store and the mail, calendar, notes and tasks stores; the mail
     * store must be an EasStore, and a MessagingException leaves the result null.
     */
    @Override
    public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver, PushReceiver calendarReceiver, PushReceiver notesReceiver, PushReceiver tasksReceiver) {
        EasPusher pusher = null;
        try {
            pusher = new EasPusher((EasStore) mAccount.getRemoteStore(), this, mAccount.getCalendarStore(), mAccount.getNotesStore(), mAccount.getTasksStore(), mailReceiver, contactsReceiver, calendarReceiver, notesReceiver, tasksReceiver, mAccount);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return pusher;
    }

    public synchronized static void removeLocalStore(String uuid) throws Exception {
        localStores.remove(uuid);
    }

    public synchronized static void removeStore(String uuid) throws Exception {
        stores.remove(uuid);
    }

}
