/*
 * Syncs one account's notes with an Exchange ActiveSync server. It keeps one remote store and one
 * local notes store per account uuid, fetches the notes folder list with a FolderSync request, and
 * lets each notes folder add, change, delete and fetch notes with Sync requests. getFolder and
 * getPersonalNamespaces fetch the folder list from the server while the store sync key is "0";
 * otherwise they fill the shared folders map from the local notes store. syncFolderList rebuilds
 * that map under its lock and prefixes nested folder names with their parents' names. Each request
 * is retried once after a successful provisioning, and failed note adds and changes are written to
 * the changelog so a later sync can send them again.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.RetryAfterProvisioningException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.exchange.notes.EasNotesSyncParser;
import com.melletix.k9.mail.store.AbstractStore;
import com.melletix.k9.mail.store.EasPusher;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.adapter.NotesFolderSyncParser;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NoteChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.NoteChangelogDbManager$NoteChangeType;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

public class EasNotesStore extends AbstractStore
{

    /**
     * Both caches are keyed by Account.getUuid(); localNotesStores is a plain HashMap and
     * is touched only inside the static synchronized methods below.
     */
    protected static ConcurrentHashMap<String, EasNotesStore>      notesStores      = new ConcurrentHashMap<String, EasNotesStore>();
    protected static HashMap<String, EasLocalNotesStore> localNotesStores = new HashMap<String, EasLocalNotesStore>();

    /**
     * Maps each folder's remote id to its folder object. Every read and write of it happens while
     * holding its own lock, because syncFolderList clears and refills it while getFolder or
     * getPersonalNamespaces may be reading it.
     */
    private HashMap<String, EasNotesFolder>                             folders          = new HashMap<String, EasNotesFolder>();

    /**
     * Create a notes store held on the Exchange server.
     * 
     * @param account
     * @throws MessagingException
     */
    public EasNotesStore(Account account) throws MessagingException
    {
        // Connection settings are decoded from the account's store URI. A malformed URI is
        // rethrown as MessagingException instead of IllegalArgumentException, so callers handle a
        // single checked type.
        this.mAccount = account;
        ServerSettings settings = null;

        try { settings = EasStore.decodeUri(mAccount.getStoreUri()); }
        catch (IllegalArgumentException e) { throw new MessagingException("Error while decoding store URI", e); }

        this.mHost = settings.host;
        this.mPort = settings.port;
        this.mUsername = settings.username;
        this.mPassword = settings.password;
        // Whether the connection is secure comes from the account's local store, not from the
        // decoded settings.
        this.mSecure = mAccount.getLocalStore().isSecure();
        // The HTTP client is set up last, once every connection field above has been assigned.
        setupHttpClient();

    }

    /**
     * Boxes the inherited protocol version; the folders below read the primitive
     * getProtocolVersionDouble directly.
     */
    public Double getProtocolVersion() { return getProtocolVersionDouble(); }

    /**
     * Returns the cached local notes store for the account uuid and creates and caches it on first
     * use. If construction fails, the stack trace is printed, null is returned and nothing is
     * cached, so the next call tries again.
     */
    public static synchronized EasLocalNotesStore getLocalNotesStore(Account account, Application application)
    {
        EasLocalNotesStore store = localNotesStores.get(account.getUuid());
        if (store == null)
        {

            try
            {
                store = new EasLocalNotesStore(account, application);
                localNotesStores.put(account.getUuid(), store);
            }
            catch (MessagingException e)
            {
                e.printStackTrace();
                store = null;
            }
        }
        return store;
    }

    /**
     * Returns the cached remote notes store for the account, keyed by getUuid(). While the
     * account is new, any cached entry is dropped and the freshly built store is not cached, so
     * each call creates a new one.
     */
    public static synchronized EasNotesStore getNotesStore(Account account) throws MessagingException
    {
        String uri = account.getStoreUri();
        String uuid = account.getUuid();
        if (account.isNewAccount(K9.app))
        {
            notesStores.remove(uuid);
        }
        EasNotesStore store = null;

        // A URI starting with "local" is refused with an unchecked exception. This check comes
        // after the removal above, so a new account's cached entry is dropped even when the call
        // fails here.
        if (uri.startsWith("local")) { throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI"); }

        store = notesStores.get(uuid);

        if (store == null)
        {
            store = new EasNotesStore(account);
            if (!account.isNewAccount(K9.app))
            {
                notesStores.put(uuid, store);
            }
        }

        if (store == null) { throw new MessagingException("Unable to locate an applicable Store for " + uri); }
        return store;
    }

    /**
     * Fetches the folder list from the server, which rebuilds the folders map. buildAuthStrings
     * then puts in a fresh type 10 folder object for every folder the local notes store knows,
     * replacing any server object that has the same remote id.
     */
    public void refresh() throws MessagingException
    {
        // refresh the folder list, then restore the folders from the local store
        syncFolderList();
        buildAuthStrings();
    }

    @Override
    public String getStoreType() { return StoreType.NOTES.name(); }

    /**
     * Returns the folder for a server id, or null when it is unknown. With no store sync key it
     * first tries a server FolderSync. Checked and unchecked failures are only logged, so the
     * lookup still falls back to the local notes store.
     */
    @Override
    public Folder getFolder(String folderServerId)
    {

        if (getStoreSyncKey().equals("0"))
        {
            // No sync key yet: fetch the folder list from the server first
            try
            {
                syncFolderList();
            }
            catch (MessagingException e)
            {
                MLog.error("mySecureMail",
                        "Exception encountered while fetching the initial folder list",
                        e);
            }
            catch (RuntimeException e)
            {
                MLog.error("mySecureMail",
                        "RuntimeException encountered while fetching the initial folder list",
                        e);
            }
        }

        // If the map is still empty, for example because the server fetch failed, it is filled
        // from the local store before the lookup. The lock keeps a concurrent syncFolderList from
        // clearing the map during the read.
        synchronized (folders)
        {
            // if the folders variable is empty, check the local
            // store for the list of known folders and their ids
            if (folders.isEmpty())
            {
                buildAuthStrings();
            }
            return folders.get(folderServerId);
        }
    }

    /**
     * Fills the folders map from the folders the local notes store reports, building each one as a
     * type 10 notes folder keyed by its remote name. Entries with the same key are replaced and
     * all others are kept. Without a local store nothing changes, and a MessagingException from
     * the local store is only logged.
     */
    private void buildAuthStrings()
    {
        List<? extends Folder> notesFolders;
        try
        {
            final EasLocalNotesStore store = mAccount.getLocalNotesStore();
            if (store != null)
            {
                notesFolders = store.getPersonalNamespaces(false);

                synchronized (folders)
                {
                    for (final Folder folder : notesFolders)
                    {
                        final EasNotesFolder exchangeFolder = new EasNotesFolder(
                                this, folder.getName(), folder.getRemoteName(),
                                10);

                        folders.put(folder.getRemoteName(), exchangeFolder);
                        exchangeFolder.setSyncKey(exchangeFolder.getSyncKey());
                    }
                }
            }
        }
        catch (final MessagingException e)
        {
            MLog.error("mySecureMail",
                    "Exception encountered while restoring folders from the local store",
                    e);
        }
    }

    /**
     * Lists the notes folders. With store sync key "0" it returns the server list from
     * syncFolderList, and a MessagingException from that call propagates to the caller. Otherwise
     * it returns a copy of the cached folders, filling the cache from the local store first if it
     * is empty.
     */
    @Override
    public List< ? extends Folder> getPersonalNamespaces(FolderClass folderClass,
            String[] excludeFolders, boolean forceListAll) throws MessagingException
    {
        List< ? extends Folder> folderList = null;

        // scan for Folders for the account
        if (getStoreSyncKey().equals("0"))
        {
            // No sync key yet: fetch the folder list from the server
            folderList = new LinkedList<EasNotesFolder>();
            // If syncFolderList throws a RuntimeException, folderList keeps the empty list
            // assigned just above, so the caller gets an empty result instead of an exception.
            try
            {
                folderList = syncFolderList();
            }
            catch (RuntimeException e)
            {
                MLog.debug(e.toString());
                e.printStackTrace();
            }

        }
        else
        {
            synchronized (folders)
            {
                if (folders.isEmpty())
                {
                    buildAuthStrings();
                }
                // A copy is returned so the caller can iterate it after the lock is released
                // without seeing later rebuilds of the map.
                folderList = new ArrayList<EasNotesFolder>(folders.values());
            }
        }
        return folderList;
    }

    /**
     * Sends a FolderSync request with the current store sync key and lets NotesFolderSyncParser
     * add the returned folders to folderList, then rebuilds the folders map from that list. A
     * second provisioning demand, a failed provisioning or an IOException becomes a
     * MessagingException. Auth errors, other HTTP errors and a parse result of true are thrown as
     * RuntimeException.
     */
    private List< ? extends Folder> syncFolderList() throws MessagingException,
            RuntimeException
    {
        LinkedList<Folder> folderList = new LinkedList<Folder>();

        HttpResponse response;
        int res;

        // providisionTry drives the retry loop and providisionCounter caps it. The first
        // RetryAfterProvisioningException raises the counter from 0 to 1 and loops again; the
        // second is turned into a MessagingException.
        boolean providisionTry = true;
        int providisionCounter = 0;

        do
        {
            providisionTry = false;
            try
            {
                // Build the FolderSync request
                Serializer s = new Serializer();
                // The sync key is written inside two nested tags, and both are closed before
                // done() produces the request body.
                s.start(470).start(466).text(getStoreSyncKey()).end().end().done();
                response = sendHttpClientPost(
                        "FolderSync",
                        s.toByteArray());

                try
                {
                    res = response.getStatusLine().getStatusCode();
                    if (res == HttpStatus.SC_OK)
                    {
                        HttpEntity entity = response.getEntity();
                        // A content length of 0 skips parsing and leaves folderList empty. An
                        // unknown length, reported as -1, still gets parsed.
                        int len = (int) entity.getContentLength();
                        if (len != 0)
                        {
                            InputStream is = entity.getContent();
                            final NotesFolderSyncParser p = new NotesFolderSyncParser(
                                    is, this, folderList);

                            if (p.parse()) { throw new RuntimeException(); }
                        }
                    }
                    else if (isProvisionError(res))
                    {
                        // When provisioning succeeds, the retry exception reaches the outer
                        // handler below, which loops once more. When it fails, the call ends with
                        // a MessagingException.
                        if (tryProvision()) { throw new RetryAfterProvisioningException(
                                "provisioning required:"); }
                        throw new MessagingException("provisioning required:");
                    }
                    else
                    {
                        if (isAuthError(res))
                        {
                            throw new RuntimeException();
                        }
                        else
                        {
                            MLog.warn("mySecureMail", "FolderSync response error: "
                                    + res);
                            throw new RuntimeException("FolderSync response error: "
                                    + res);
                        }
                    }
                }
                catch (Parser.EasNeedsProvisioningException e)
                {
                    // The parser can also demand provisioning while reading the stream; this is
                    // handled the same way as a provisioning HTTP status.
                    if (tryProvision()) { throw new RetryAfterProvisioningException(
                            "provisioning required:"); }
                    throw new MessagingException("provisioning required:");
                }
                finally
                {
                    // The connection is handed back on every path, including each exception thrown
                    // above, before the outer handlers decide whether to retry.
                    reclaimConnection(response);
                }
            }
            catch (RetryAfterProvisioningException pre)
            {
                if (providisionCounter < 1)
                {
                    providisionCounter++;
                    providisionTry = true;
                }
                else
                {
                    throw new MessagingException("provisioning required:");
                }
            }
            catch (IOException e)
            {
                // IO failures while sending or reading are wrapped, so callers see only
                // MessagingException or RuntimeException from this method.
                throw new MessagingException("io", e);
            }
        } while (providisionTry);

        // rebuild the folder map
        synchronized (folders)
        {
            // Clearing first drops folders the server no longer lists. The clear and the refill
            // happen under one lock, so readers never see a half-filled map.
            folders.clear();
            for (Folder folder : folderList)
            {
                final EasNotesFolder exchangeFolder = (EasNotesFolder) folder;
                // The name of a type 10 folder is stored on the account. If several folders have
                // that type, the last one in list order wins.
                if (exchangeFolder.getFolderType() == 10) {
                    this.mAccount.setNotesFolderName(exchangeFolder.getName());
                }
                folders.put(exchangeFolder.getRemoteName(), exchangeFolder);
                exchangeFolder.setSyncKey(exchangeFolder.getSyncKey());
            }
            // save preferences
            mAccount.savePreferences(Preferences.getPreferences(K9.app));
            // Parent paths are resolved only after every folder is in the map, because a child may
            // come before its parent in the server's list.
            resolveParentPaths(folders);
        }

        // The returned list holds the same folder objects as the map, so the display names set by
        // resolveParentPaths also show through it.
        return folderList;
    }

    /**
     * Gives each folder that has a real parent id, meaning one that is neither null nor "0", a
     * display name prefixed by its parent's name, with the parent resolved first.
     */
    private void resolveParentPaths(HashMap<String, EasNotesFolder> folders)
    {
        for (Map.Entry<String, EasNotesFolder> entry : folders.entrySet())
        {
            String fpId = entry.getValue().getParentId();
            if (fpId == null || fpId.equals("0")) continue;
            resolveFolderPath(entry.getValue(), folders);
        }
    }

    /**
     * Resolves the parent first, recursively, then sets this folder's display name to the parent's
     * getName() value, a slash and its own name, and clears its parent id so the null checks skip
     * it afterwards. Example: parent A has parent id "0" and child B; B's display name becomes
     * "A/B". A parent id that is not in the map leaves the folder unchanged.
     */
    private void resolveFolderPath(EasNotesFolder folder, HashMap<String, EasNotesFolder> folders)
    {
        EasNotesFolder parent = folders.get(folder.getParentId());
        if (parent != null)
        {
            String fpId = parent.getParentId();
            if (fpId != null && !fpId.equals("0"))
            {
                resolveFolderPath(parent, folders);
            }
            folder.setDisplayName(parent.getName() + "/" + folder.getName());
            folder.setParentId(null);
        }
    }

    /**
     * One server notes folder. It sends single note adds, changes and deletes, and pulls batches
     * of changes, with Sync requests through its owning store, storing the new sync key after each
     * successful response. The message operations at the end of the class return fixed values or
     * do nothing.
     */
    public static class EasNotesFolder extends EasAbstractFolder
    {
        /**
         * The owning store supplies the HTTP connection, the protocol version and the provisioning
         * and auth checks for every request.
         */
        final EasNotesStore store;

        public EasNotesFolder(EasNotesStore store, String displayName, String id, int type) {
            super(store.getAccount(), displayName, id, type);
            this.store = store;
        }

        public String getSyncClass() { return "Notes"; }

        /**
         * Adds and changes share sendNote. The flag chooses an add keyed by the local note id or a
         * change keyed by the note's server uid.
         */
        public void insertNote(Note note)
        {
            sendNote(note, false);
        }

        public void updateNote(Note note)
        {
            sendNote(note, true);
        }

        /**
         * Sends one note as a Sync add or change and applies the response. On status 1 it stores
         * the new sync key on this folder and as push state on the local folder, saves an added
         * note to the notes database and deletes the note's changelog entry. Nothing is sent at
         * protocol version 12.1 or below. Errors are not thrown: after at most one provisioning
         * retry, queueAgain records the note in the changelog.
         */
        public void sendNote(Note note, boolean isUpdate) 
        {
            double protocolVersion = store.getProtocolVersionDouble();
            if (protocolVersion > 12.1) { 
                int res;
                HttpResponse response;
                boolean providisionTry = true;
                int providisionCounter = 0;
                do {
                    providisionTry = false;
                    
                    // A new serializer is built on each pass, so a retry never appends to the
                    // previous request body.
                    Serializer serializer = new Serializer(true, true);
                    try {
                        String syncKey = getSyncKey();
                        // The six tags opened here and below are closed by the six end() calls
                        // after the note body, one for each start().
                        serializer.start(5).start(28).start(15);
                        
                        if (protocolVersion < 12.1)
                        {
                            serializer.data(16, getSyncClass());
                        }
                        serializer.data(11, syncKey)
                                .data(18,
                                        getServerName());
                        serializer.start(22);
                        
                        if (isUpdate) {
                            // change request for an existing note
                            serializer.start(8);
                            // A change names the note by its server uid; an add names it by its
                            // local numeric note id converted to text.
                            serializer.data(13, note.getUid());
                        } else {
                            // add request for a new note
                            serializer.start(7);
                            serializer.data(12, ""+note.getNoteId());
                        }
                        serializer.start(29);
                        // The note writes its own fields inside the innermost open tag.
                        note.serializeToWBXML(serializer);
                        // close all open tags
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.done();                
                        // Uses a 40 second timeout, longer than the 30 seconds used by deleteNote.
                        response = store.sendHttpClientPost("Sync",
                                new ByteArrayEntity(serializer.toByteArray()), 40000);
                        
                        try {
                            res = response.getStatusLine().getStatusCode();
                            if (res == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                                final InputStream is = entity.getContent();
                                if (is != null) {
                                    // Unlike deleteNote and fetchNotes, the parser here also
                                    // receives the sent note, in a one-element list.
                                    ArrayList<Note> addedNotes = new ArrayList<Note>();
                                    addedNotes.add(note);
                                    final EasNotesSyncParser parser = new EasNotesSyncParser(is, this, mAccount, addedNotes);
                                    parser.parse();
                                    int status = parser.getStatus();
                                    // 140: provisioning required, 1: success, 3: invalid sync key
                                    if (status == 140) {
                                        if (store.tryProvision())
                                            throw new RetryAfterProvisioningException("provisioning required:");
                                        else
                                            throw new MessagingException("provisioning required:");
                                    } else if (status == 1) {
                                        // store the new sync key, save the note and clear its changelog entry
                                        String lastSyncKey = parser.getNewSyncKey();
                                        if (lastSyncKey != null) {
                                            // The new key is stored on this folder and as push
                                            // state on the local folder that has the same display
                                            // name.
                                            setSyncKey(lastSyncKey);
                                            mAccount.getLocalNotesStore()
                                                    .findFolder(this.displayName)
                                                    .setPushState(lastSyncKey);
                                            K9.app.getController(mAccount).addListener(new ActionsListener(){
                                            });
                                        }
                                        // Only an add saves the note locally. A change leaves the
                                        // stored note as it is and only clears its changelog
                                        // entry.
                                        if (!isUpdate)
                                            NotesDbManager.saveNote(mAccount.getLocalNotesStore().getDatabase(), note, false);
                                        NoteChangelogDbManager.deleteChange(mAccount.getLocalNotesStore().getDatabase(), note.getNoteId());
                                    } else if (status == 3) {
                                        // On status 3 the sync key is reverted and no changelog
                                        // entry is written for this note. Any other status is
                                        // ignored.
                                        revertSyncKey();
                                    }
                                } else {
                                    MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                }
                            }
                            else {
                                // save in changelog
                                NoteChangelogDbManager.saveChange(mAccount.getLocalNotesStore().getDatabase(), 
                                        note.getNoteId(), note.getUid(),
                                        isUpdate ? NoteChangelogDbManager$NoteChangeType.UPDATED : NoteChangelogDbManager$NoteChangeType.INSERTED);
                                // On any non-200 status the note is written to the changelog
                                // first. The status then chooses between a provisioning retry and
                                // a MessagingException, whose handler below also calls queueAgain.
                                if (store.isProvisionError(res)) {
                                    if (store.tryProvision())
                                        throw new RetryAfterProvisioningException("provisioning required:");
                                    else
                                        throw new MessagingException("provisioning required:");
                                } else if (store.isAuthError(res)) {
                                    throw new MessagingException("Authentication error received while downloading messages");
                                } else {
                                    throw new MessagingException("Unknown error received while downloading messages");
                                }
                            }
                        }
                        catch (Parser.EasNeedsProvisioningException pe) {
                            if (store.tryProvision())
                                throw new RetryAfterProvisioningException("provisioning required:");
                            else
                                throw new MessagingException("provisioning required:");
                        } finally {
                            // This runs before the outer handlers, so the connection is returned
                            // before any retry or queueing.
                            store.reclaimConnection(response);
                        }
                    }
                    catch (RetryAfterProvisioningException pre) {
                        // One retry is allowed after a successful provisioning. A second demand
                        // queues the note instead of throwing.
                        if (providisionCounter < 1) {
                            providisionCounter++;
                            providisionTry = true;
                        } else {
                            queueAgain(note, isUpdate);
                        }
                    }
                    catch (IOException e) {
                        queueAgain(note, isUpdate);
                        e.printStackTrace();
                    }
                    catch (MessagingException e) {
                        queueAgain(note, isUpdate);
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                        // Any other exception, including unchecked ones from the parser or the
                        // local store, also queues the note.
                        queueAgain(note, isUpdate);
                    }
                } while (providisionTry);
            }
        }

        /** Saves the note to the changelog, so that the next sync sends it again. */
        private void queueAgain(Note note, boolean isUpdate) {
            // Failures to write the changelog are swallowed, so the error paths of sendNote never
            // throw.
            try {
                NoteChangelogDbManager.saveChange(mAccount.getLocalNotesStore().getDatabase(),
                        note.getNoteId(), note.getUid(),
                        isUpdate ? NoteChangelogDbManager$NoteChangeType.UPDATED : NoteChangelogDbManager$NoteChangeType.INSERTED);
            }
            catch (Exception e) {
            }
        }
        
        /**
         * The old key and the message are ignored. The folder's current push state is returned,
         * which fetchNotes sets to the latest sync key.
         */
        @Override
        public String getNewPushState(String oldSyncKey, IMessage message) { return getPushState(); }
        
        /**
         * Sends a Sync delete for the note's server uid and, on status 1, stores the new sync key
         * as sendNote does. The local note and the changelog are left untouched. Checked failures
         * are only printed and the call returns normally, with nothing written to the changelog;
         * unchecked exceptions propagate.
         */
        public void deleteNote(Note note)
        {
            double protocolVersion = store.getProtocolVersionDouble();
            if (protocolVersion > 12.1) {
                int res;
                HttpResponse response;
                boolean providisionTry = true;
                int providisionCounter = 0;
                do {
                    providisionTry = false;
                    
                    Serializer serializer = new Serializer(true, true);
                    try {
                        String syncKey = getSyncKey();
                        // The five tags opened here and below are closed by the five end() calls
                        // after the uid.
                        serializer.start(5).start(28).start(15);
                        
                        if (protocolVersion < 12.1)
                        {
                            serializer.data(16, getSyncClass());
                        }
                        serializer.data(11, syncKey)
                                .data(18,
                                        getServerName());
                        serializer.start(22);
                        
                        // delete request for the note's server id
                        serializer.start(9);
                        serializer.data(13, note.getUid());
                        
                        // close all open tags
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.end();
                        serializer.done();                
                        // Uses a 30 second timeout.
                        response = store.sendHttpClientPost("Sync",
                                new ByteArrayEntity(serializer.toByteArray()), 30000);
                        
                        try {
                            res = response.getStatusLine().getStatusCode();
                            if (res == HttpStatus.SC_OK) {
                                HttpEntity entity = response.getEntity();
                                final InputStream is = entity.getContent();
                                if (is != null) {
                                    final EasNotesSyncParser parser = new EasNotesSyncParser(is, this, mAccount);
                                    parser.parse();
                                    int status = parser.getStatus();
                                    // 140: provisioning required, 1: success, 3: invalid sync key
                                    if (status == 140) {
                                        if (store.tryProvision())
                                            throw new RetryAfterProvisioningException("provisioning required:");
                                        else
                                            throw new MessagingException("provisioning required:");
                                    } else if (status == 1) {
                                        // store the new sync key
                                        String lastSyncKey = parser.getNewSyncKey();
                                        if (lastSyncKey != null) {
                                            setSyncKey(lastSyncKey);
                                            mAccount.getLocalNotesStore().findFolder(this.displayName).setPushState(lastSyncKey);
                                            
                                        }
                                    } else if (status == 3) {
                                        revertSyncKey();
                                    }
                                } else {
                                    MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                }
                            }
                            else {
                                if (store.isProvisionError(res)) {
                                    if (store.tryProvision())
                                        throw new RetryAfterProvisioningException("provisioning required:");
                                    else
                                        throw new MessagingException("provisioning required:");
                                } else if (store.isAuthError(res)) {
                                    throw new MessagingException("Authentication error received while downloading messages");
                                } else {
                                    throw new MessagingException("Unknown error received while downloading messages");
                                }
                            }
                        }
                        catch (Parser.EasNeedsProvisioningException pe) {
                            if (store.tryProvision())
                                throw new RetryAfterProvisioningException("provisioning required:");
                            else
                                throw new MessagingException("provisioning required:");
                        } finally {
                            store.reclaimConnection(response);
                        }
                    }
                    catch (RetryAfterProvisioningException pre) {
                        // When the counter is already 1 nothing is set, so providisionTry stays
                        // false and the loop ends without an error.
                        if (providisionCounter < 1) {
                            providisionCounter++;
                            providisionTry = true;
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    catch (MessagingException e) {
                        e.printStackTrace();
                    }
                } while (providisionTry);                
            }
        }

        /**
         * Pulls server changes in rounds, repeating while the parser reports more. It returns the
         * changed notes collected over all rounds, and after each round with status 1 it saves
         * added notes and deletes removed uids in the notes database. At protocol version 12.1 or
         * below it returns an empty list without sending a request. After at most one provisioning
         * retry, provisioning, auth and HTTP errors throw MessagingException, and IOException
         * propagates.
         */
        public List<Note> fetchNotes() throws IOException, MessagingException 
        {
            List<Note> mNotes = null;      
            double protocolVersion = store.getProtocolVersionDouble();
            if (protocolVersion > 12.1) {
                int res;
                HttpResponse response;
                boolean providisionTry = true;
                int providisionCounter = 0;
                // These lists are created outside the retry loop, so notes gathered before a
                // provisioning retry are kept.
                ArrayList<Note> changedNotes = new ArrayList<Note>();
                ArrayList<Note> addedNotes = new ArrayList<Note>();
                ArrayList<String> deletedUids = new ArrayList<String>();
                do {
                    providisionTry = false;
                    try {
                        // hasMore is reset on each provisioning retry, so the rounds resume with
                        // whatever sync key the folder holds at that point.
                        boolean hasMore = true;
                        while (hasMore) {
                            Serializer serializer = new Serializer(true, true);                    
                            String syncKey = getSyncKey();
                            serializer.start(5).start(28).start(15);
                            if (protocolVersion < 12.1) {
                                serializer.data(16, getSyncClass());
                            }
                            serializer.data(11, syncKey)                        
                                    .data(18, getServerName());
                            int timeout = 30000;

                            // With key "0" the two empty tags and the account's sync window size
                            // are left out and the timeout rises to 120 seconds. Otherwise they
                            // are sent with the 30 second timeout.
                            if (!syncKey.equals("0")) {
                                serializer.tag(30);
                                serializer.tag(19);
                                serializer.data(21, Integer.toString(mAccount.getExchangeSyncWindowSize()));
                                // The options block opened here and its nested tag are closed by
                                // the two end() calls just below. The three end() calls after the
                                // branch close the tags opened at the start.
                                serializer.start(23);
                                serializer.data(34, "0");
                                serializer.start(1093);
                                serializer.data(1094, "1");
                                serializer.end();
                                serializer.end();
                            }
                            else {
                                serializer.start(23);
                                serializer.data(34, "0");
                                serializer.start(1093);
                                serializer.data(1094, "1");
                                serializer.end();
                                serializer.end();
                                // the initial sync may take longer
                                timeout = 120000;
                            }
                            // Closes the three tags opened at the start of the request, once the
                            // branch above has closed its own.
                            serializer.end();
                            serializer.end();
                            serializer.end();
                            serializer.done();                
                            response = store.sendHttpClientPost("Sync",
                                    new ByteArrayEntity(serializer.toByteArray()), timeout);
                            
                            try {
                                res = response.getStatusLine().getStatusCode();
                                if (res == HttpStatus.SC_OK) {
                                    HttpEntity entity = response.getEntity();
                                    final InputStream is = entity.getContent();
                                    
                                    if (is != null) {                   
                                        final EasNotesSyncParser parser = new EasNotesSyncParser(is, this, mAccount);
                                        // parse() reports whether the server has more changes;
                                        // false ends the while loop after this round.
                                        hasMore = parser.parse();
                                        int status = parser.getStatus();
                                        // 140: provisioning required, 1: success, 3: invalid sync key
                                        if (status == 140) {
                                            if (store.tryProvision())
                                                throw new RetryAfterProvisioningException("provisioning required:");
                                            else
                                                throw new MessagingException("provisioning required:");
                                        } else if (status == 1) {
                                            // store the new sync key and apply the changes locally
                                            String lastSyncKey = parser.getNewSyncKey();
                                            if (lastSyncKey != null) {
                                                // The key is set on the folder and as its push state
                                                // before the next round reads getSyncKey().
                                                setSyncKey(lastSyncKey);
                                                setPushState(lastSyncKey);
                                            }
                                            // Changed notes are only collected for the return
                                            // value; they are not written to the database here.
                                            changedNotes.addAll(parser.getChangedNotes());
                                            addedNotes.addAll(parser.getAddedNotes());
                                            LockableDatabase database = mAccount.getLocalNotesStore().getDatabase();
                                            // addedNotes holds every note added since the call
                                            // began, so each round passes the notes of earlier
                                            // rounds to saveNotes again. deletedUids grows the
                                            // same way.
                                            NotesDbManager.saveNotes(database, addedNotes, false);
                                            deletedUids.addAll(parser.getRemovedUids());
                                            NotesDbManager.deleteNotesByUid(database, deletedUids, false);
                                            MLog.debug(MLog.getTag(this), "Count od new Notes: " + changedNotes.size());
                                        } else if (status == 3) {
                                            // The reverted key is used by a further round only if
                                            // parse() reported more; otherwise the call ends
                                            // holding the reverted key.
                                            revertSyncKey();
                                        }
                                    } else {
                                        MLog.debug("mySecureMail", "Empty input stream in sync command response");
                                    }
                                }
                                else {
                                    if (store.isProvisionError(res)) {
                                        if (store.tryProvision())
                                            throw new RetryAfterProvisioningException("provisioning required:");
                                        else
                                            throw new MessagingException("provisioning required:");
                                    } else if (store.isAuthError(res)) {
                                        throw new MessagingException("Authentication error received while downloading messages");
                                    } else {
                                        throw new MessagingException("Unknown error received while downloading messages");
                                    }
                                }
                            } catch (Parser.EasNeedsProvisioningException pe) {
                                if (store.tryProvision())
                                    throw new RetryAfterProvisioningException("provisioning required:");
                                else
                                    throw new MessagingException("provisioning required:");
                            } finally {
                                // The connection is returned before the retry handler runs or the
                                // next round starts.
                                store.reclaimConnection(response);
                            }
                        }
                    } catch (RetryAfterProvisioningException pre) {
                        if (providisionCounter < 1) {
                            providisionCounter++;
                            providisionTry = true;
                        } else {
                            throw new MessagingException("provisioning required:");
                        }
                    }
                } while (providisionTry);
                // Only changed notes are returned; added and removed notes reach the caller
                // through the database.
                mNotes = changedNotes;
            } else {
                mNotes = new LinkedList<Note>();

            }
            return mNotes;
        }

        /**
         * Counting by flag is not supported for notes; -1 is returned whatever the flag.
         */
        @Override
        public int getMessagesCountByFlag(Flag flag, boolean minus)
        {
            return -1;
        }

        /**
         * The folder stays open while isLockedAgainstClosing is set; otherwise it is marked
         * closed.
         */
        @Override
        public void close()
        {
            if (!isLockedAgainstClosing.get()) open = false;
        }

        @Override
        public OpenMode getMode()
        {
            return null;
        }

        /**
         * Reports success without contacting the server.
         */
        @Override
        public boolean create(FolderType type) throws MessagingException
        {
            return true;
        }

        /**
         * Reports false without contacting the server.
         */
        @Override
        public boolean exists() throws MessagingException
        {
            return false;
        }

        @Override
        public Flag[] getPermanentFlags()
        {
            return null;
        }

        /**
         * Message counts are 0 for notes folders.
         */
        @Override
        public int getMessageCount() throws MessagingException
        {
            return 0;
        }

        @Override
        public int getUnreadMessageCount() throws MessagingException
        {
            return 0;
        }

        @Override
        public int getFlaggedMessageCount() throws MessagingException
        {
            return 0;
        }

        /**
         * Message lookups return null; notes are read through fetchNotes instead.
         */
        @Override
        public IMessage getMessage(String uid) throws MessagingException
        {
            return null;
        }

        @Override
        public IMessage[] getMessages(
                MessageRetrievalListener listener)
                throws MessagingException
        {
            return null;
        }

        @Override
        public IMessage[] getMessages(
                String[] uids, MessageRetrievalListener listener)
                throws MessagingException
        {
            return null;
        }

        /**
         * Appending, flagging, fetching and deleting messages do nothing for notes folders.
         */
        @Override
        public void appendMessages(IMessage[] messages)
                throws MessagingException
        {

        }

        @Override
        public void setFlags(IMessage[] messages, Flag[] flags,
                boolean value) throws MessagingException
        {

        }

        @Override
        public void setFlags(Flag[] flags, boolean value)
                throws MessagingException
        {

        }

        @Override
        public String getUidFromMessageId(IMessage message) throws MessagingException
        {
            return null;
        }

        @Override
        public void fetch(IMessage[] messages, FetchProfile fp,
                MessageRetrievalListener listener) throws MessagingException
        {

        }

        @Override
        public void delete(boolean recurse) throws MessagingException
        {

        }

    }

    /**
     * Builds a pusher from the account's mail, contacts, calendar and tasks stores plus this notes
     * store, with one receiver for each kind. If getting a store throws, the trace is printed and
     * null is returned, so callers must handle null.
     */
    @Override
    public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver, PushReceiver calendarReceiver, PushReceiver notesReceiver, PushReceiver tasksReceiver)
    {
        try {
            return new EasPusher((EasStore) this.mAccount.getRemoteStore(),
                                             this.mAccount.getContactsStore(),
                                             this.mAccount.getCalendarStore(),
                                             this,
                                             this.mAccount.getTasksStore(),
                                             mailReceiver,
                                             contactsReceiver, calendarReceiver, notesReceiver, tasksReceiver, mAccount);
        }
        catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Drops the cached local notes store for the uuid, so the next getLocalNotesStore call builds
     * a new one. It is synchronized with that getter.
     */
    public static synchronized void removeLocalNotesStore(String uuid) throws Exception {
        localNotesStores.remove(uuid);
    }
    
    /**
     * Drops the cached remote store, so the next getNotesStore call constructs a new one for the
     * account.
     */
    public static synchronized void removeNotesStore(String uuid) throws Exception {
        notesStores.remove(uuid);
    }

}
