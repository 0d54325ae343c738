/*
 * Gives the mail folders of an Exchange ActiveSync account, with every request going through one
 * shared Connection that posts WBXML built by Serializer and turns HTTP errors into
 * MessagingException. The folder map is filled by FolderSync and looked up by server name, then by
 * display name. Each EasMessageFolder keeps its own sync key: a folder whose key is still the
 * initial one first gets only a new key, so getMessages loops until the server reports nothing
 * more. Flag changes and deletions go back through the same sync method with added commands, while
 * fetch, moveMessages, sendMime and sendMeetingResponse each post their own command.
 */
package com.melletix.k9.mail.store;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController;
import com.melletix.k9.mail.exchange.gal.EasGalParser;
import com.melletix.k9.mail.exchange.gal.GalContact;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;
import com.melletix.k9.mail.store.exchange.adapter.EasEmailSyncParser;
import com.melletix.k9.mail.store.exchange.adapter.EasItemOperationsParser;
import com.melletix.k9.mail.store.exchange.adapter.MessageFolderSyncParser;
import com.melletix.k9.mail.store.exchange.adapter.MoveItemsParser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * The mail of an Exchange ActiveSync account. Requests go through the account's connection (an
 * AbstractStore: protocol version, provisioning, authentication); folders come from FolderSync,
 * messages from Sync, bodies from ItemOperations; flags and deletions go back with Sync, moves with
 * MoveItems, and messages put into the outbox are sent with SendMail.
 */
public class EasStore extends MessageStore {

    /**
     * Most changes the server is asked to return in one Sync; getMessages keeps asking while the
     * parser reports more.
     */
    private static final int WINDOW_SIZE = 50;

    private final Account mAccount;
    final Connection connection;
    /**
     * A LinkedHashMap, so the lists returned keep the order in which folders were first added; it
     * also serves as the lock for folder lookups and merges.
     */
    private final HashMap<String, EasMessageFolder> folders = new LinkedHashMap<String, EasMessageFolder>();

    /** The HTTP side of the store, shared by its folders. */
    class Connection extends AbstractStore {
        Connection(ServerSettings settings) {
            // Reads the outer mAccount, so the EasStore constructor must assign mAccount before it
            // creates the Connection.
            mAccount = EasStore.this.mAccount;
            mHost = settings.host;
            mPort = settings.port;
            mUsername = settings.username;
            mPassword = settings.password;
            // The scheme decides secure transport: "eas+ssl+" or "eas+tls+" is secure, plain "eas"
            // is not.
            mSecure = settings.type.contains("ssl") || settings.type.contains("tls");
        }

        @Override
        public Folder getFolder(String name) {
            return EasStore.this.getFolder(name);
        }

        @Override
        public List<? extends Folder> getPersonalNamespaces(Folder.FolderClass folderClass, String[] trackFolders,
                boolean forceListAll) throws MessagingException {
            return EasStore.this.getPersonalNamespaces(forceListAll);
        }

        @Override
        public String getStoreType() {
            return StoreType.MESSAGES.name();
        }

        /** Posts a WBXML request; any answer but 200 ends in the program's errors. */
        InputStream post(String cmd, Serializer s, boolean multipart) throws IOException, MessagingException {
            HttpResponse resp = sendHttpClientPost(cmd, new ByteArrayEntity(s.toByteArray()), COMMAND_TIMEOUT, multipart);
            return content(resp);
        }

        /**
         * A 200 answer without an entity gives null, which every caller checks. For other codes
         * the connection is released first, then an authentication code becomes
         * AuthenticationFailedException, a provisioning code its own message, and anything else a
         * generic error carrying the code.
         */
        InputStream content(HttpResponse resp) throws IOException, MessagingException {
            if (resp == null) {
                throw new MessagingException("No response from the Exchange server");
            }
            int code = resp.getStatusLine().getStatusCode();
            if (code == HttpStatus.SC_OK) {
                return resp.getEntity() == null ? null : resp.getEntity().getContent();
            }
            reclaimConnection(resp);
            if (isAuthError(code)) {
                throw new AuthenticationFailedException("Exchange server refused the user name or password");
            }
            if (isProvisionError(code)) {
                throw new MessagingException("provisioning required:");
            }
            throw new MessagingException("Exchange server error: " + code);
        }
    }

    public EasStore(Account account) throws MessagingException {
        mAccount = account;
        ServerSettings settings;
        try {
            // decodeUri reports bad URIs with IllegalArgumentException; here that becomes a
            // MessagingException, so callers of the constructor see a single exception type.
            settings = decodeUri(account.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }
        connection = new Connection(settings);
    }

    /**
     * Reads eas://, eas+ssl+://, eas+tls+:// URIs; the user info is "user:password" or
     * "AUTHTYPE:user:password", URL-encoded. Without a port, 443 (secure) or 80 is used.
     */
    public static ServerSettings decodeUri(String uri) {
        try {
            URI u = new URI(uri);
            String scheme = u.getScheme();
            if (scheme == null || !scheme.startsWith("eas")) {
                throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
            }
            int port = u.getPort();
            if (port == -1) {
                port = scheme.contains("ssl") || scheme.contains("tls") ? 443 : 80;
            }
            String username = null;
            String password = null;
            String userInfo = u.getUserInfo();
            if (userInfo != null) {
                // A single leading backslash is removed before splitting, so user info that begins
                // with one is read as if it were absent.
                if (userInfo.startsWith("\\")) {
                    userInfo = userInfo.substring(1);
                }
                String[] parts = userInfo.split(":");
                // Three parts means the first one is the authentication type and is skipped:
                // "PLAIN:bob:pw" gives user "bob" and password "pw", "bob:pw" gives the same, and
                // "bob" alone leaves the password null. Decoding happens after the split, so an
                // encoded colon inside a password survives.
                int first = parts.length == 3 ? 1 : 0;
                username = URLDecoder.decode(parts[first], "UTF-8");
                if (parts.length > first + 1) {
                    password = URLDecoder.decode(parts[first + 1], "UTF-8");
                }
            }
            return new ServerSettings(scheme, u.getHost(), port, username, password);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid EasStore URI", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static ServerSettings decodeStoreUri(String uri) {
        return decodeUri(uri);
    }

    @Override
    public STORE_TYPE getTYPE() {
        return STORE_TYPE.EAS;
    }

    public String getStoreSyncKey() {
        return connection.getStoreSyncKey();
    }

    public void setStoreSyncKey(String syncKey) {
        connection.setStoreSyncKey(syncKey);
    }

    /** Provisions the device if the server asks, and lists the folders; a bad password throws. */
    @Override
    public void checkSettings() throws MessagingException {
        try {
            // On success the device is provisioned and the connection is ready for the FolderSync
            // below.
            connection.init();
        } catch (IOException e) {
            try {
                // init fails on any answer but 200; a refused password is told apart here
                connection.content(connection.sendHttpClientOptions());
            } catch (IOException unreachable) {
            }
            throw new MessagingException("Cannot reach the Exchange server", e);
        }
        // The key is reset so that each successful check lists every folder from the start rather
        // than only the changes since the last sync.
        setStoreSyncKey(AbstractStore.INITIAL_SYNC_KEY);
        syncFolders();
    }

    @Override
    public Folder getFolder(String name) {
        synchronized (folders) {
            // Keys are server names (syncFolders stores folders that way); a miss then searches
            // display names, and only when both miss is a placeholder created, using the name as
            // display and server name, with folder type 1, and kept for later calls.
            EasMessageFolder folder = folders.get(name);
            if (folder == null) {
                for (EasMessageFolder f : folders.values()) {
                    if (f.getName().equals(name)) {
                        return f;
                    }
                }
                folder = new EasMessageFolder(name, name, 1);
                folders.put(name, folder);
            }
            return folder;
        }
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        synchronized (folders) {
            // The server is asked again when the caller forces it, when nothing is known yet, or
            // when the key is still the initial one after a reset; otherwise the cached folders
            // are returned as a copy.
            if (forceListAll || folders.isEmpty() || AbstractStore.INITIAL_SYNC_KEY.equals(getStoreSyncKey())) {
                return syncFolders();
            }
            return new ArrayList<EasMessageFolder>(folders.values());
        }
    }

    public void refreshFolders() throws MessagingException {
        setStoreSyncKey(AbstractStore.INITIAL_SYNC_KEY);
        syncFolders();
    }

    /** FolderSync from the stored key; a key the server rejects starts over from "0". */
    private List<? extends Folder> syncFolders() throws MessagingException {
        List<Folder> found = new LinkedList<Folder>();
        // At most two rounds. A false result from the parser keeps what it found. A true result or
        // an empty answer throws away the found folders, resets the key, and the loop tries once
        // more from the start. If the second round also ends that way, nothing new is merged and
        // only the cached folders are returned.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                Serializer s = new Serializer();
                s.start(470).data(466, getStoreSyncKey()).end().done();
                InputStream in = connection.post("FolderSync", s, false);
                if (in != null && !new MessageFolderSyncParser(in, this, found).parse()) {
                    break;
                }
                found.clear();
                setStoreSyncKey(AbstractStore.INITIAL_SYNC_KEY);
            } catch (IOException e) {
                throw new MessagingException("FolderSync failed", e);
            }
        }
        synchronized (folders) {
            // Folders are merged by remote name, so a folder returned again replaces its earlier
            // object, and folders that are no longer returned stay in the map.
            for (Folder f : found) {
                EasMessageFolder folder = (EasMessageFolder) f;
                folders.put(folder.getRemoteName(), folder);
            }
            return new ArrayList<EasMessageFolder>(folders.values());
        }
    }

    /** Exchange pushes by Ping. */
    @Override
    public boolean isIdleCapable() {
        return true;
    }

    @Override
    public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver, PushReceiver calendarReceiver,
            PushReceiver notesReceiver, PushReceiver tasksReceiver) {
        try {
            // The account's store getters may throw MessagingException; the pusher constructor
            // itself throws nothing, so any such failure means no pusher.
            return new EasPusher(this, mAccount.getContactsStore(), mAccount.getCalendarStore(), mAccount.getNotesStore(),
                    mAccount.getTasksStore(), mailReceiver, contactsReceiver, calendarReceiver, notesReceiver,
                    tasksReceiver, mAccount);
        } catch (MessagingException e) {
            // As the calendar store's pusher: a store that cannot be opened yields none.
            return null;
        }
    }

    /**
     * Searches the server's address list; the rows carry a name and an email address, as the
     * device's contact rows do. Null when the server cannot be asked.
     */
    public Cursor search(CharSequence constraint) {
        try {
            Serializer s = new Serializer();
            // The query covers only one address list and a fixed range of results; a null
            // constraint throws here and is caught below, so the method returns null.
            s.start(965).start(967).data(968, "GAL").data(969, constraint.toString())
                    .start(970).data(971, "0-19").end().end().end().done();
            InputStream in = connection.post("Search", s, false);
            // The columns reuse the contact email column names, so a cursor from here can stand in
            // for one from the device's contacts.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email._ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            // An empty answer still returns a cursor, with no rows.
            if (in != null) {
                EasGalParser parser = new EasGalParser(in);
                parser.parse();
                for (GalContact contact : parser.getContacts()) {
                    cursor.addRow(new Object[] {contact.getId(), contact.getName(), contact.getEmail()});
                }
            }
            return cursor;
        } catch (Exception e) {
            MLog.error("mySecureMail", "Address list search failed", e);
            return null;
        }
    }

    /** A mail folder on the server, synced with its own key. */
    public class EasMessageFolder extends EasAbstractFolder {

        public EasMessageFolder(String displayName, String serverName, int folderType) {
            super(EasStore.this.mAccount, displayName, serverName, folderType);
        }

        public EasStore getStore() {
            return EasStore.this;
        }

        @Override
        public void close() {
            // Only the flag is cleared; nothing is released on the server or the connection.
            open = false;
        }

        @Override
        public OpenMode getMode() {
            return OpenMode.READ_WRITE;
        }

        @Override
        public boolean create(FolderType type) {
            return false;
        }

        @Override
        public boolean exists() {
            return true;
        }

        @Override
        public int getMessageCount() {
            // These counts return -1 because nothing here asks the server for them.
            return -1;
        }

        @Override
        public int getUnreadMessageCount() {
            return -1;
        }

        @Override
        public int getFlaggedMessageCount() {
            return -1;
        }

        @Override
        public int getMessagesCountByFlag(Flag flag, boolean set) {
            return -1;
        }

        @Override
        public IMessage getMessage(String uid) {
            // Builds a message object for the id alone; no request is made until fetch.
            return new EasMessage(uid, this);
        }

        /** The server's changes since the last sync: new messages, and flag or delete deltas. */
        @Override
        public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            List<EasMessage> messages = new ArrayList<EasMessage>();
            boolean more = true;
            while (more) {
                // the first Sync (key "0") only gives a key; the messages come with the next
                boolean initial = AbstractStore.INITIAL_SYNC_KEY.equals(getSyncKey());
                EasEmailSyncParser parser = sync(null);
                // The non-short-circuit | keeps the loop going after an initial-key round even
                // when the parser reports nothing more. For example, initial key: the first round
                // returns a new key and loops; the second sends that key and gets up to
                // WINDOW_SIZE messages, then loops again while the parser says more.
                more = parse(parser) | initial;
                // The status is handled before the next round, so the next sync goes out with the
                // new key, or with the initial key after status 3.
                handleSyncStatus(parser);
                messages.addAll(parser.getMessages());
            }
            // Listeners are called only after every round has finished, with each message's index
            // and the final total.
            for (int i = 0; i < messages.size(); i++) {
                if (listener != null) {
                    listener.onMessageLoaded(messages.get(i), i, messages.size());
                }
            }
            return messages.toArray(new IMessage[messages.size()]);
        }

        @Override
        public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
            if (uids == null) {
                return getMessages(listener);
            }
            // Message objects are built only from the ids; no server request is made.
            IMessage[] messages = new IMessage[uids.length];
            for (int i = 0; i < uids.length; i++) {
                messages[i] = new EasMessage(uids[i], this);
            }
            return messages;
        }

        /** Reads a Sync response; true when the server has more changes. */
        private boolean parse(EasEmailSyncParser parser) throws MessagingException {
            try {
                return parser.parse();
            } catch (IOException e) {
                throw new MessagingException("Sync failed", e);
            }
        }

        /** Sends a Sync for this folder, with the given commands, and returns its parser. */
        EasEmailSyncParser sync(Commands commands) throws MessagingException {
            try {
                String key = getSyncKey();
                // Serializer(true, true) is used only for Sync here; the other commands use the
                // default constructor.
                Serializer s = new Serializer(true, true);
                s.start(5).start(28).start(15);
                // Versions below 12.1 add the folder class. Version 12.0 gets both this and the
                // newer body-preference form below, because both version tests are true.
                if (connection.getProtocolVersionDouble() < 12.1) {
                    s.data(16, "Email");
                }
                s.data(11, key).data(18, getServerName());
                // With the initial key only the key and the folder's server name are sent, with no
                // options and no commands; commands passed in that case are dropped, and the
                // server answers with just a new key.
                if (!AbstractStore.INITIAL_SYNC_KEY.equals(key)) {
                    s.tag(30);
                    // The element written with tag 19 depends on whether commands are sent: it is
                    // empty without commands and carries "0" with them.
                    if (commands == null) {
                        s.tag(19);
                    } else {
                        s.data(19, "0");
                    }
                    s.data(21, Integer.toString(WINDOW_SIZE));
                    s.start(23);
                    // From version 12.0 the body is asked for through the body-preference element;
                    // older versions use the two older options instead.
                    if (connection.getProtocolVersionDouble() >= 12.0) {
                        s.start(1093).data(1094, "4").end();
                    } else {
                        s.data(34, "2").data(35, "7");
                    }
                    s.end();
                    if (commands != null) {
                        s.start(22);
                        commands.write(s);
                        s.end();
                    }
                }
                s.end().end().end().done();
                InputStream in = connection.post("Sync", s, false);
                if (in == null) {
                    throw new MessagingException("Empty input stream in sync command response");
                }
                // The parser is returned unread; callers must call parse, then handleSyncStatus,
                // so that the new key is saved.
                return new EasEmailSyncParser(in, this, mAccount);
            } catch (IOException e) {
                throw new MessagingException("Sync failed", e);
            }
        }

        private void handleSyncStatus(EasEmailSyncParser parser) throws MessagingException {
            int status = parser.getResultStatus();
            // Status 1 without a new key leaves the key unchanged. Status 3 resets the key so the
            // next sync starts over, and does not throw. Any other status throws.
            if (status == 1 && parser.getNewSyncKey() != null) {
                setSyncKey(parser.getNewSyncKey());
            } else if (status == 3) {
                setSyncKey(AbstractStore.INITIAL_SYNC_KEY);
            } else if (status != 1) {
                throw new MessagingException("Sync of " + getName() + " failed: " + status);
            }
        }

        /** Fetches the whole messages (MIME) with ItemOperations. */
        @Override
        public void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
            // A null or empty array returns at once, with no request and no listener calls.
            if (messages == null || messages.length == 0) {
                return;
            }
            try {
                Serializer s = new Serializer();
                s.start(1285);
                // All messages go in one request, each giving the folder's server name and its id;
                // the parser then fills in the given messages.
                for (IMessage message : messages) {
                    s.start(1286).data(1287, "Mailbox").data(18, getServerName()).data(13, message.getUid())
                            .start(1288).start(1093).data(1094, "4").end().end().end();
                }
                s.end().done();
                InputStream in = connection.post("ItemOperations", s, false);
                if (in != null) {
                    new EasItemOperationsParser(in, this, mAccount, messages).parseResponse();
                }
            } catch (IOException e) {
                throw new MessagingException("ItemOperations failed", e);
            }
            // Listeners are called even when the answer had no content.
            for (int i = 0; i < messages.length; i++) {
                if (listener != null) {
                    listener.onMessageLoaded(messages[i], i, messages.length);
                }
            }
        }

        /**
         * Messages put into the outbox are sent (and filed in Sent Items by the server); into any
         * other folder they cannot be added over Exchange ActiveSync.
         */
        @Override
        public void appendMessages(IMessage[] messages) throws MessagingException {
            // Accepted when the folder type is 6 or its name matches the account's outbox.
            // Messages are sent one at a time, so if one fails, those before it have already been
            // sent.
            if (getFolderType() != 6 && !getName().equals(mAccount.getOutboxFolderName())) {
                throw new MessagingException("Exchange ActiveSync cannot add messages to " + getName());
            }
            for (IMessage message : messages) {
                try {
                    ByteArrayOutputStream mime = new ByteArrayOutputStream();
                    message.writeTo(mime);
                    sendMime(mime.toByteArray());
                } catch (IOException e) {
                    throw new MessagingException("SendMail failed", e);
                }
            }
        }

        /** Sends a whole MIME message; the server files it in Sent Items. */
        public boolean sendMessage(HttpEntity entity) throws MessagingException, IOException {
            sendMime(EntityUtils.toByteArray(entity));
            return true;
        }

        private void sendMime(byte[] mime) throws MessagingException, IOException {
            InputStream in;
            // From version 14.0 the MIME is wrapped in WBXML with a client id made from the
            // current time; older versions post the raw MIME with a query that asks the server to
            // save a copy in Sent Items.
            if (connection.getProtocolVersionDouble() >= 14.0) {
                Serializer s = new Serializer();
                s.start(1349).data(1361, "SendMail-" + System.currentTimeMillis()).tag(1352)
                        .opaque(1360, mime).end().done();
                in = connection.post("SendMail", s, false);
            } else {
                in = connection.content(connection.sendHttpClientPost("SendMail&SaveInSent=T",
                        new ByteArrayEntity(mime), AbstractStore.COMMAND_TIMEOUT, false));
            }
            // Only the stream is closed; the answer's content is not read.
            if (in != null) {
                in.close();
            }
        }

        /**
         * Answers a meeting request held in this folder (response 1 accept, 2 tentative, 3
         * decline) and sends the organizer the reply mail.
         */
        public boolean sendMeetingResponse(MeetingRequest meetingRequest, String response, IMessage message,
                String body) throws MessagingException, IOException, ParseException {
            Serializer s = new Serializer();
            s.start(519).start(521).data(524, response).data(518, getServerName()).data(520, message.getUid())
                    .end().end().done();
            EasEmailSyncParser parser = new EasEmailSyncParser(connection.post("MeetingResponse", s, false), this, mAccount);
            // The answer is read through the sync parser, but it must open with the
            // MeetingResponse root tag.
            if (parser.nextTag(0) != 519) {
                throw new MessagingException("Bad MeetingResponse answer");
            }
            parser.parseResponses();
            // The reply mail is built and sent only after the server reports status 1; any other
            // status returns false and nothing is mailed.
            if (parser.getStatus() != 1) {
                return false;
            }
            sendMime(MeetingRequestController.buildMessageResponse(meetingRequest, response, mAccount, message, body));
            return true;
        }

        /** Read and flagged states go back as Sync changes, DELETED as Sync deletes. */
        @Override
        public void setFlags(final IMessage[] messages, final Flag[] flags, final boolean value) throws MessagingException {
            EasEmailSyncParser parser = sync(new Commands() {
                @Override
                void write(Serializer s) throws IOException {
                    // Each pair of message and flag writes at most one element: two messages with
                    // SEEN and FLAGGED give four changes. DELETED with value false and any other
                    // flag write nothing.
                    for (IMessage message : messages) {
                        for (Flag flag : flags) {
                            if (flag == Flag.DELETED && value) {
                                s.start(9).data(13, message.getUid()).end();
                            } else if (flag == Flag.SEEN) {
                                s.start(8).data(13, message.getUid()).start(29).data(149, value ? "1" : "0").end().end();
                            } else if (flag == Flag.FLAGGED) {
                                s.start(8).data(13, message.getUid()).start(29).start(186)
                                        .data(187, value ? "2" : "0").end().end().end();
                            }
                        }
                    }
                }
            });
            // The answer is parsed and its status handled so that the folder's key moves forward,
            // just as it does for plain syncs.
            parse(parser);
            handleSyncStatus(parser);
        }

        @Override
        public void setFlags(Flag[] flags, boolean value) throws MessagingException {
            // The flags are set on the messages returned by a full getMessages run, which also
            // moves this folder's sync key forward.
            setFlags(getMessages(null), flags, value);
        }

        /** Moves the messages with MoveItems; returns the new server ids by old ones. */
        public HashMap<String, String> moveMessages(IMessage[] messages, EasMessageFolder destination) throws MessagingException {
            try {
                Serializer s = new Serializer();
                s.start(325);
                for (IMessage message : messages) {
                    // One request carries every move, each with its id, this folder's server name
                    // and the destination's server name.
                    s.start(326).data(327, message.getUid()).data(328, getServerName())
                            .data(329, destination.getServerName()).end();
                }
                s.end().done();
                InputStream in = connection.post("MoveItems", s, false);
                MoveItemsParser parser = new MoveItemsParser(in);
                parser.parse();
                // Each old server id maps to the new one the server gave; the caller must rewrite
                // its stored ids with these.
                return parser.getPendingMoves();
            } catch (IOException e) {
                throw new MessagingException("MoveItems failed", e);
            } catch (com.melletix.k9.mail.store.exchange.EasException e) {
                throw new MessagingException("MoveItems failed", e);
            }
        }

        @Override
        public String getUidFromMessageId(IMessage message) {
            return null;
        }

        @Override
        public Flag[] getPermanentFlags() {
            // These three are the only flags setFlags turns into Sync commands.
            return new Flag[] {Flag.DELETED, Flag.SEEN, Flag.FLAGGED};
        }

        @Override
        public void delete(boolean recurse) throws MessagingException {
            throw new MessagingException("Exchange folders are not deleted from here");
        }

        @Override
        public String getNewPushState(String oldPushState, IMessage message) {
            // The push state is passed through unchanged, because Ping push does not track it per
            // message.
            return oldPushState;
        }
    }

    /** Commands sent in a Sync request. */
    abstract static class Commands {
        abstract void write(Serializer s) throws IOException;
    }

    /** A message of an Exchange folder; its fields are set by the sync and fetch parsers. */
    public static class EasMessage extends MimeMessage {

        public EasMessage(String uid, Folder folder) {
            mUid = uid;
            mFolder = folder;
        }

        /** Reads the MIME form of the message, keeping the flags and date the sync gave it. */
        public void parseBody(InputStream in) throws IOException, MessagingException {
            // parse may replace the internal date with one read from the headers; the date set
            // earlier, when one was set, is put back afterwards.
            Date internalDate = mInternalDate;
            parse(in);
            if (internalDate != null) {
                mInternalDate = internalDate;
            }
        }

        public void parsePartBody(InputStream in) throws IOException, MessagingException {
            parseBody(in);
        }

        /** Sets a flag; with save, through setFlag (as a change), else only on this object. */
        public void applyFlag(Flag flag, boolean set, boolean save) throws MessagingException {
            // With save the change goes through setFlag; otherwise updateFlag changes only this
            // object.
            if (save) {
                setFlag(flag, set);
            } else {
                updateFlag(flag, set);
            }
        }
    }
}
