/*
 * Connects the account to its IMAP server through the JavaMail IMAP provider and presents the
 * server's folders and messages as the app's Folder and IMessage types. The constructor runs
 * decodeUri on the account's store URI to get the settings. connect lazily builds one
 * javax.mail.Store, and each ImapFolder reuses it whenever it looks up or opens its IMAP folder.
 * ImapFolder opens its folder read-write when an operation needs it open, turns JavaMail messages
 * into ImapMessage objects keyed by IMAP UID, and maps app flags to IMAP flags through toFlags.
 * Capabilities are only probed when refreshCapabilities runs, so hasCapability answers false
 * before that.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.transport.TrustedSocketFactory;
import com.melletix.k9.controller.MessageRetrievalListener;

import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile.Item;
import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.search.FlagTerm;
import javax.mail.search.HeaderTerm;

/**
 * The account's IMAP server. The protocol is spoken by the served JavaMail IMAP provider; this
 * class maps its folders and messages onto the app's mail model.
 *
 * Store URI: imap[+ssl[+]|+tls[+]]://AUTHTYPE:user:password@host:port/prefix
 */
public class ImapStore extends MessageStore {
    /**
     * Security modes set by the URI scheme: NONE is plain imap, the TLS modes use STARTTLS over
     * the imap protocol, and the SSL modes use imaps; the REQUIRED variants make the socket
     * factory secure and, for TLS, make STARTTLS mandatory.
     */
    public static final int CONNECTION_SECURITY_NONE = 0;
    public static final int CONNECTION_SECURITY_TLS_OPTIONAL = 1;
    public static final int CONNECTION_SECURITY_TLS_REQUIRED = 2;
    public static final int CONNECTION_SECURITY_SSL_REQUIRED = 3;
    public static final int CONNECTION_SECURITY_SSL_OPTIONAL = 4;

    /** The date form IMAP searches take, e.g. 1-Feb-2014. */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

    /**
     * Flags the folder reports as permanent, and the only flags fetch copies from the server onto
     * each message; FORWARDED is sent through toFlags but fetch does not read it back.
     */
    private static final Flag[] PERMANENT_FLAGS = {Flag.DELETED, Flag.SEEN, Flag.ANSWERED, Flag.FLAGGED};

    private final Account mAccount;
    private final ImapStore$ImapStoreSettings mSettings;
    /**
     * The shared JavaMail store; connect replaces it when it is null or no longer connected.
     */
    private javax.mail.Store mStore;
    /**
     * Capabilities found by the last refreshCapabilities, guarded by synchronizing on the set
     * itself rather than on the store.
     */
    private final Set<String> mCapabilities = new HashSet<String>();

    /**
     * Decodes the URI once, so a malformed or unsupported URI fails here as a MessagingException
     * instead of at the first connect.
     */
    public ImapStore(Account account) throws MessagingException {
        mAccount = account;
        try {
            mSettings = decodeUri(account.getStoreUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding store URI", e);
        }
    }

    /**
     * Decodes an IMAP store URI; throws IllegalArgumentException when it is not one.
     */
    public static ImapStore$ImapStoreSettings decodeUri(String uri) {
        URI imapUri;
        try {
            imapUri = new URI(uri);
        } catch (URISyntaxException use) {
            throw new IllegalArgumentException("Invalid ImapStore URI", use);
        }
        // The scheme picks the security mode and default port: imap, imap+tls and imap+tls+
        // default to 143, imap+ssl and imap+ssl+ to 993, and a trailing plus selects the REQUIRED
        // variant.
        String scheme = imapUri.getScheme();
        int security;
        int port;
        if ("imap".equals(scheme)) {
            security = CONNECTION_SECURITY_NONE;
            port = 143;
        } else if ("imap+tls".equals(scheme)) {
            security = CONNECTION_SECURITY_TLS_OPTIONAL;
            port = 143;
        } else if ("imap+tls+".equals(scheme)) {
            security = CONNECTION_SECURITY_TLS_REQUIRED;
            port = 143;
        } else if ("imap+ssl+".equals(scheme)) {
            security = CONNECTION_SECURITY_SSL_REQUIRED;
            port = 993;
        } else if ("imap+ssl".equals(scheme)) {
            security = CONNECTION_SECURITY_SSL_OPTIONAL;
            port = 993;
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }
        if (imapUri.getPort() != -1) {
            port = imapUri.getPort();
        }
        String authType = "PLAIN";
        String username = null;
        String password = null;
        String userInfo = imapUri.getUserInfo();
        if (userInfo != null) {
            try {
                // User info is AUTHTYPE:user:password, user:password or just user, and only three
                // or more parts carry an auth type; e.g. CRAM_MD5:bob:pw gives CRAM_MD5, bob, pw,
                // while bob:pw gives PLAIN, bob, pw, and bob alone leaves the password null. Parts
                // after the third are ignored, and splitting happens before URL-decoding, so a
                // colon inside the user name or password must be percent-encoded.
                String[] parts = userInfo.split(":");
                int i = 0;
                if (parts.length > 2) {
                    authType = parts[i++];
                }
                username = URLDecoder.decode(parts[i++], "UTF-8");
                if (parts.length > i) {
                    password = URLDecoder.decode(parts[i], "UTF-8");
                }
            } catch (UnsupportedEncodingException enc) {
                throw new IllegalArgumentException("Couldn't urldecode username or password.", enc);
            }
        }
        String path = imapUri.getPath();
        // Drops the leading slash, so /INBOX.Work gives the prefix INBOX.Work, while an empty path
        // or a bare / gives null.
        String pathPrefix = path != null && path.length() > 1 ? path.substring(1) : null;
        return new ImapStore$ImapStoreSettings(imapUri.getHost(), port, security, authType, username, password,
                pathPrefix);
    }

    /**
     * The value as an IMAP quoted string.
     */
    public static String encodeString(String str) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled again; e.g. a"b becomes "a\"b".
        return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public STORE_TYPE getTYPE() {
        return STORE_TYPE.IMAP;
    }

    /**
     * Synchronized so that concurrent callers end up sharing one store. A connected store is
     * reused; otherwise a new Session and store are built from the settings. The new store is kept
     * only after login succeeds, so a failed attempt leaves mStore as it was.
     */
    synchronized javax.mail.Store connect() throws MessagingException {
        if (mStore != null && mStore.isConnected()) {
            return mStore;
        }
        // SSL modes speak imaps from the start and the others speak imap; the protocol name also
        // prefixes the property keys below.
        boolean ssl = mSettings.connectionSecurity == CONNECTION_SECURITY_SSL_OPTIONAL
                || mSettings.connectionSecurity == CONNECTION_SECURITY_SSL_REQUIRED;
        String protocol = ssl ? "imaps" : "imap";
        Properties props = new Properties();
        // Timeouts are in milliseconds: 30 s to connect and 60 s for each socket read.
        props.put("mail." + protocol + ".connectiontimeout", "30000");
        props.put("mail." + protocol + ".timeout", "60000");
        // downloading a message leaves it unread on the server
        props.put("mail." + protocol + ".peek", "true");
        // Every mode except NONE installs the app's socket factory, and secure is true only for
        // the two REQUIRED modes.
        if (mSettings.connectionSecurity != CONNECTION_SECURITY_NONE) {
            boolean secure = mSettings.connectionSecurity == CONNECTION_SECURITY_SSL_REQUIRED
                    || mSettings.connectionSecurity == CONNECTION_SECURITY_TLS_REQUIRED;
            try {
                props.put("mail." + protocol + ".ssl.socketFactory",
                        new TrustedSocketFactory(mAccount.getUuid(), mSettings.host, secure).getSocketFactory());
            } catch (Exception e) {
                throw new MessagingException("Unable to set up TLS", e);
            }
            // STARTTLS is set only on plain imap: TLS_OPTIONAL goes on without it when the server
            // doesn't offer it, and TLS_REQUIRED makes the connection fail instead.
            if (!ssl) {
                props.put("mail.imap.starttls.enable", "true");
                props.put("mail.imap.starttls.required",
                        String.valueOf(mSettings.connectionSecurity == CONNECTION_SECURITY_TLS_REQUIRED));
            }
        }
        // Only CRAM_MD5 narrows the login mechanisms; any other type, PLAIN included, leaves the
        // provider's default choice.
        if ("CRAM_MD5".equals(mSettings.authenticationType)) {
            props.put("mail." + protocol + ".auth.mechanisms", "CRAM-MD5");
        }
        try {
            javax.mail.Store store = Session.getInstance(props).getStore(protocol);
            store.connect(mSettings.host, mSettings.port, mSettings.username, mSettings.password);
            mStore = store;
            return store;
        } catch (javax.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e.getMessage(), e);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to connect to " + mSettings.host, e);
        }
    }

    /**
     * Connects and reads again what the server can do.
     */
    public void refreshCapabilities() throws MessagingException {
        // The set is cleared before probing, so a capability the server dropped disappears. If a
        // probe fails part way, the set holds only what was probed before the failure. Only these
        // five names are ever recorded.
        javax.mail.Store store = connect();
        synchronized (mCapabilities) {
            mCapabilities.clear();
            for (String cap : new String[] {"IDLE", "UIDPLUS", "MOVE", "CONDSTORE", "NAMESPACE"}) {
                try {
                    if (((com.sun.mail.imap.IMAPStore) store).hasCapability(cap)) {
                        mCapabilities.add(cap);
                    }
                } catch (javax.mail.MessagingException e) {
                    throw new MessagingException("Unable to read capabilities", e);
                }
            }
        }
    }

    /**
     * Answers from the last refresh without contacting the server.
     */
    public boolean hasCapability(String capability) {
        synchronized (mCapabilities) {
            return mCapabilities.contains(capability);
        }
    }

    @Override
    public void checkSettings() throws MessagingException {
        // Checking settings means connecting and logging in; probing the capabilities is what
        // triggers that.
        refreshCapabilities();
    }

    @Override
    public boolean isIdleCapable() {
        return hasCapability("IDLE");
    }

    @Override
    public Folder getFolder(String name) {
        // Creates a handle only; the server is not contacted until the folder is used.
        return new ImapFolder(name);
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        javax.mail.Store store = connect();
        List<ImapFolder> folders = new LinkedList<ImapFolder>();
        try {
            // Listing starts at the path-prefix folder when one is set, else at the server's
            // default root.
            javax.mail.Folder root = mSettings.pathPrefix != null ? store.getFolder(mSettings.pathPrefix)
                    : store.getDefaultFolder();
            // The * pattern matches folders at every depth; only subscribed folders are listed
            // when the account asks for that and forceListAll is false.
            javax.mail.Folder[] list = !forceListAll && mAccount.isSubscribedFoldersOnly()
                    ? root.listSubscribed("*") : root.list("*");
            for (javax.mail.Folder f : list) {
                // HOLDS_MESSAGES is a bit in the type mask, so folders that only hold subfolders
                // are left out while a folder holding both passes.
                if ((f.getType() & javax.mail.Folder.HOLDS_MESSAGES) != 0) {
                    // IMAP's INBOX is named in any case; it is the account's inbox
                    folders.add(new ImapFolder(f.getFullName().equalsIgnoreCase("INBOX")
                            ? mAccount.getInboxFolderName() : f.getFullName()));
                }
            }
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to list folders", e);
        }
        return folders;
    }

    /**
     * FORWARDED has no system flag, so it becomes the $Forwarded keyword, and any other unlisted
     * flag is dropped; e.g. {SEEN, FORWARDED} gives \Seen plus $Forwarded, and an empty array
     * gives empty Flags.
     */
    static Flags toFlags(Flag[] flags) {
        Flags result = new Flags();
        for (Flag flag : flags) {
            switch (flag) {
                case SEEN:
                    result.add(Flags.Flag.SEEN);
                    break;
                case DELETED:
                    result.add(Flags.Flag.DELETED);
                    break;
                case ANSWERED:
                    result.add(Flags.Flag.ANSWERED);
                    break;
                case FLAGGED:
                    result.add(Flags.Flag.FLAGGED);
                    break;
                case FORWARDED:
                    result.add("$Forwarded");
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Keeps the provider's message and cause so JavaMail errors reach callers as the app's
     * exception type.
     */
    static MessagingException wrap(javax.mail.MessagingException e) {
        return new MessagingException(e.getMessage(), e);
    }

    /**
     * A message of the server: its flags and, once fetched, its content.
     */
    public static class ImapMessage extends MimeMessage {
        /**
         * Holds only the UID and folder; fetch fills in the flags and content later through
         * setFlagLocally and parseFrom.
         */
        ImapMessage(String uid, Folder folder) {
            this.mUid = uid;
            this.mFolder = folder;
        }

        /**
         * Takes either a whole RFC 822 message or its header lines ended by a blank line, which is
         * what fetch produces.
         */
        void parseFrom(byte[] raw) throws MessagingException {
            try {
                parse(new ByteArrayInputStream(raw));
            } catch (IOException e) {
                throw new MessagingException("Unable to parse message " + mUid, e);
            }
        }

        /**
         * The local flag changes first, then the change is written to the server through the
         * owning folder, which must be an ImapFolder for the cast to work.
         */
        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
            ((ImapFolder) mFolder).setFlags(new IMessage[] {this}, new Flag[] {flag}, set);
        }

        /**
         * Changes only the local copy; fetch uses it to mirror server flags without writing them
         * back.
         */
        void setFlagLocally(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
        }
    }

    /**
     * Handle for one server folder, named by mName; the IMAPFolder behind it is looked up lazily
     * and dropped on close, so each reopen gets a fresh one from the current store.
     */
    public class ImapFolder extends Folder {
        private final String mName;
        /**
         * Null until first use and again after close.
         */
        private IMAPFolder mFolder;
        /**
         * Mode of the last successful open, or null while closed.
         */
        private OpenMode mMode;

        public ImapFolder(String name) {
            super(ImapStore.this.mAccount);
            mName = name;
        }

        /**
         * Looks the folder up on the shared store on first call and caches it; the lookup does not
         * open it.
         */
        private IMAPFolder folder() throws MessagingException {
            if (mFolder == null) {
                try {
                    mFolder = (IMAPFolder) connect().getFolder(mName);
                } catch (javax.mail.MessagingException e) {
                    throw wrap(e);
                }
            }
            return mFolder;
        }

        @Override
        public void open(OpenMode mode) throws MessagingException {
            // Reopening in the same mode does nothing; a different mode closes first because a
            // JavaMail folder cannot be opened while already open.
            if (isOpen() && mMode == mode) {
                return;
            }
            close();
            try {
                // close cleared mFolder, so folder() takes a fresh IMAPFolder from the store
                // connect returns.
                folder().open(mode == OpenMode.READ_WRITE ? javax.mail.Folder.READ_WRITE : javax.mail.Folder.READ_ONLY);
                mMode = mode;
            } catch (javax.mail.FolderNotFoundException e) {
                throw new MessagingException("Folder " + mName + " does not exist", true, e);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public void close() {
            // Closes without expunging, so messages marked DELETED stay until expunge; close
            // errors are only logged so the state below is always reset.
            if (mFolder != null && mFolder.isOpen()) {
                try {
                    mFolder.close(false);
                } catch (javax.mail.MessagingException e) {
                    MLog.warn(MLog.getTag(this), "Unable to close " + mName + ": " + e.getMessage());
                }
            }
            // Cleared even when closing failed, so the next use looks the folder up again.
            mFolder = null;
            mMode = null;
        }

        @Override
        public boolean isOpen() {
            return mFolder != null && mFolder.isOpen();
        }

        @Override
        public OpenMode getMode() {
            return mMode;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public boolean create(FolderType type) throws MessagingException {
            try {
                // The requested type is not passed on; the folder is created to hold messages.
                return folder().create(javax.mail.Folder.HOLDS_MESSAGES);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public boolean exists() throws MessagingException {
            try {
                return folder().exists();
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public void delete(boolean recurse) throws MessagingException {
            // Closed first because JavaMail does not delete an open folder.
            close();
            try {
                folder().delete(recurse);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        /**
         * Opens read-write only when closed, so a folder already open read-only stays read-only.
         */
        private IMAPFolder opened() throws MessagingException {
            if (!isOpen()) {
                open(OpenMode.READ_WRITE);
            }
            return mFolder;
        }

        @Override
        public int getMessageCount() throws MessagingException {
            try {
                return opened().getMessageCount();
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public int getUnreadMessageCount() throws MessagingException {
            try {
                return opened().getUnreadMessageCount();
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public int getFlaggedMessageCount() throws MessagingException {
            return getMessagesCountByFlag(Flag.FLAGGED, true);
        }

        @Override
        public int getMessagesCountByFlag(Flag flag, boolean set) {
            // Counts with a server-side flag search; any failure, a lost connection included, is
            // logged and counted as 0 rather than thrown.
            try {
                return opened().search(new FlagTerm(toFlags(new Flag[] {flag}), set)).length;
            } catch (Exception e) {
                MLog.warn(MLog.getTag(this), "Unable to count messages of " + mName + ": " + e.getMessage());
                return 0;
            }
        }

        /**
         * The app's UID is the IMAP UID as a decimal string; the sequence number is kept too,
         * though it shifts when messages are expunged.
         */
        private ImapMessage toMessage(javax.mail.Message m) throws javax.mail.MessagingException {
            ImapMessage message = new ImapMessage(String.valueOf(opened2().getUID(m)), this);
            message.setMessageNumber(m.getMessageNumber());
            return message;
        }

        /**
         * Same as opened, but rethrows as the JavaMail exception so toMessage can run inside
         * blocks that catch only JavaMail errors.
         */
        private IMAPFolder opened2() throws javax.mail.MessagingException {
            try {
                return opened();
            } catch (MessagingException e) {
                throw new javax.mail.MessagingException(e.getMessage(), e);
            }
        }

        @Override
        public IMessage getMessage(String uid) throws MessagingException {
            return new ImapMessage(uid, this);
        }

        /**
         * Prefetches UID, flags and envelope for all messages in one round trip, then builds an
         * ImapMessage for each kept one.
         */
        private IMessage[] toMessages(javax.mail.Message[] msgs, Date earliestDate, MessageRetrievalListener listener)
                throws MessagingException {
            List<IMessage> result = new ArrayList<IMessage>();
            try {
                opened().fetch(msgs, fetchProfile(true));
                if (listener != null) {
                    // Reports the count before filtering, so fewer messages than announced may be
                    // loaded.
                    listener.onCount(msgs.length);
                }
                // Walks from the end so the highest sequence numbers, the latest arrivals in the
                // folder, come first.
                for (int i = msgs.length - 1; i >= 0; i--) {
                    javax.mail.Message m = msgs[i];
                    // Skips expunged messages and those received before earliestDate; a message
                    // without a received date is kept.
                    if (m.isExpunged() || (earliestDate != null && m.getReceivedDate() != null
                            && m.getReceivedDate().before(earliestDate))) {
                        continue;
                    }
                    ImapMessage message = toMessage(m);
                    message.setInternalDate(m.getReceivedDate());
                    result.add(message);
                    if (listener != null) {
                        // The position passed is the number loaded so far, e.g. 1 for the first
                        // kept message.
                        listener.onMessageLoaded(message, result.size(), msgs.length);
                    }
                }
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
            return result.toArray(new IMessage[result.size()]);
        }

        @Override
        public IMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
                throws MessagingException {
            // Positions are 1-based inclusive sequence numbers, and end is clamped to the folder's
            // count, e.g. 1..50 on a 30-message folder asks for 1..30.
            if (start < 1 || end < start) {
                throw new MessagingException("Invalid message set " + start + " " + end);
            }
            try {
                return toMessages(opened().getMessages(start, Math.min(end, getMessageCount())), earliestDate,
                        listener);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public IMessage[] getMessagesWithUnreadFirst(int start, int end, Date earliestDate, boolean unreadFirst,
                MessageRetrievalListener listener) throws MessagingException {
            // Unread messages go first and read ones after, each group keeping its order, e.g.
            // [R1, U2, R3, U4] becomes [U2, U4, R1, R3].
            IMessage[] messages = getMessages(start, end, earliestDate, listener);
            if (unreadFirst) {
                // Flags are read again before sorting; an empty profile has no BODY, so only flags
                // and headers are fetched.
                fetch(messages, new FetchProfile(), null);
                List<IMessage> sorted = new ArrayList<IMessage>();
                for (IMessage m : messages) {
                    if (!m.isFlagSet(Flag.SEEN)) {
                        sorted.add(m);
                    }
                }
                for (IMessage m : messages) {
                    if (m.isFlagSet(Flag.SEEN)) {
                        sorted.add(m);
                    }
                }
                messages = sorted.toArray(new IMessage[sorted.size()]);
            }
            return messages;
        }

        @Override
        public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            // Null UIDs means every message in the folder.
            return getMessages(null, listener);
        }

        @Override
        public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
            try {
                javax.mail.Message[] msgs;
                if (uids == null) {
                    msgs = opened().getMessages();
                } else {
                    // UIDs must be decimal strings; a non-numeric one throws NumberFormatException
                    // out of this method.
                    long[] ids = new long[uids.length];
                    for (int i = 0; i < uids.length; i++) {
                        ids[i] = Long.parseLong(uids[i]);
                    }
                    List<javax.mail.Message> found = new ArrayList<javax.mail.Message>();
                    // getMessagesByUID gives null for UIDs the server no longer has, and those are
                    // dropped.
                    for (javax.mail.Message m : opened().getMessagesByUID(ids)) {
                        if (m != null) {
                            found.add(m);
                        }
                    }
                    msgs = found.toArray(new javax.mail.Message[found.size()]);
                }
                return toMessages(msgs, null, listener);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        /**
         * UID and flags are always asked for; the envelope only for toMessages, since fetch
         * rebuilds headers itself.
         */
        private javax.mail.FetchProfile fetchProfile(boolean envelope) {
            javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(Item.FLAGS);
            if (envelope) {
                fp.add(Item.ENVELOPE);
            }
            return fp;
        }

        /**
         * The result lines up with the input index for index, with null where a UID is gone, and
         * fetch depends on that alignment.
         */
        private javax.mail.Message[] byUid(IMessage[] messages) throws MessagingException {
            long[] ids = new long[messages.length];
            for (int i = 0; i < messages.length; i++) {
                ids[i] = Long.parseLong(messages[i].getUid());
            }
            try {
                return opened().getMessagesByUID(ids);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        /**
         * Brings the flags and headers of the messages, and their whole text when the profile asks
         * for the BODY.
         */
        @Override
        public void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            // Null or empty input returns without connecting.
            if (messages == null || messages.length == 0) {
                return;
            }
            javax.mail.Message[] msgs = byUid(messages);
            try {
                // The prefetch skips null entries, but the loop below still indexes msgs in the
                // caller's order.
                opened().fetch(present(msgs), fetchProfile(false));
                for (int i = 0; i < messages.length; i++) {
                    javax.mail.Message m = msgs[i];
                    if (m == null) {
                        continue;
                    }
                    ImapMessage message = (ImapMessage) messages[i];
                    // Each permanent flag is set or cleared locally to match the server, without
                    // writing back.
                    for (Flag flag : PERMANENT_FLAGS) {
                        message.setFlagLocally(flag, m.getFlags().contains(toFlags(new Flag[] {flag})));
                    }
                    message.setInternalDate(m.getReceivedDate());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // With BODY the whole message is serialized; otherwise the header lines are
                    // rejoined with CRLF and ended by a blank line, giving a headers-only message
                    // to parse.
                    if (fp != null && fp.contains(FetchProfile.Item.BODY)) {
                        m.writeTo(out);
                    } else {
                        for (Enumeration<?> e = ((javax.mail.internet.MimeMessage) m).getAllHeaderLines();
                                e.hasMoreElements();) {
                            out.write((e.nextElement() + "\r\n").getBytes("UTF-8"));
                        }
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    message.parseFrom(out.toByteArray());
                    // The size comes from the server, so a headers-only fetch still reports the
                    // full message size.
                    message.setSize(m.getSize());
                    if (listener != null) {
                        // i counts from 0 over the input, so positions of skipped null entries are
                        // left out.
                        listener.onMessageLoaded(message, i, messages.length);
                    }
                }
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            } catch (IOException e) {
                throw new MessagingException("Unable to fetch messages of " + mName, e);
            }
        }

        @Override
        public void appendMessages(IMessage[] messages) throws MessagingException {
            try {
                // Each message is serialized, reparsed as a JavaMail message in an empty session,
                // given its app flags and appended on its own.
                Session session = Session.getInstance(new Properties());
                for (IMessage message : messages) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ((MimeMessage) message).writeTo(out);
                    javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(session,
                            new ByteArrayInputStream(out.toByteArray()));
                    m.setFlags(toFlags(message.getFlags()), true);
                    com.sun.mail.imap.AppendUID[] uids = opened().appendUIDMessages(new javax.mail.Message[] {m});
                    // A UID returned by the server on append is used; without one the folder is
                    // searched by Message-ID, and the UID stays unchanged if that also finds
                    // nothing.
                    if (uids != null && uids[0] != null) {
                        message.setUid(String.valueOf(uids[0].uid));
                    } else {
                        String uid = getUidFromMessageId(message);
                        if (uid != null) {
                            message.setUid(uid);
                        }
                    }
                }
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            } catch (IOException e) {
                throw new MessagingException("Unable to append to " + mName, e);
            }
        }

        /**
         * The messages the server still has, of those asked for.
         */
        private javax.mail.Message[] present(javax.mail.Message[] msgs) {
            // Keeps the order of the messages that remain.
            List<javax.mail.Message> found = new ArrayList<javax.mail.Message>();
            for (javax.mail.Message m : msgs) {
                if (m != null) {
                    found.add(m);
                }
            }
            return found.toArray(new javax.mail.Message[found.size()]);
        }

        @Override
        public void setFlags(IMessage[] messages, Flag[] flags, boolean value) throws MessagingException {
            try {
                // UIDs the server no longer has are skipped silently.
                opened().setFlags(present(byUid(messages)), toFlags(flags), value);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public void setFlags(Flag[] flags, boolean value) throws MessagingException {
            try {
                IMAPFolder f = opened();
                // Applies to the sequence range 1..count, every message in the folder; an empty
                // folder sends nothing.
                if (f.getMessageCount() > 0) {
                    f.setFlags(1, f.getMessageCount(), toFlags(flags), value);
                }
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public String getUidFromMessageId(IMessage message) throws MessagingException {
            // Without a Message-ID there is nothing to search for.
            String messageId = message.getMessageId();
            if (messageId == null) {
                return null;
            }
            try {
                javax.mail.Message[] found = opened().search(new HeaderTerm("Message-ID", messageId));
                // When several messages share the Message-ID, the last one the search returns is
                // used.
                return found.length > 0 ? String.valueOf(opened().getUID(found[found.length - 1])) : null;
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        /**
         * Copies the messages to the folder; returns the uids the copies got there, by the uid
         * here, as far as the server tells them.
         */
        public Map<String, String> copyMessages(IMessage[] messages, Folder destination) throws MessagingException {
            Map<String, String> uids = new HashMap<String, String>();
            try {
                // Messages gone from the server are dropped first, so copies line up with msgs,
                // not with the input.
                javax.mail.Message[] msgs = present(byUid(messages));
                if (msgs.length == 0) {
                    return uids;
                }
                // The destination is looked up by its remote name on the same store; when the
                // server reports no UIDs for the copies, the result is null or has null entries,
                // and those messages get no map entry.
                com.sun.mail.imap.AppendUID[] copies = opened().copyUIDMessages(msgs, folder(destination.getRemoteName()));
                for (int i = 0; copies != null && i < copies.length; i++) {
                    if (copies[i] != null) {
                        // Keys are source UIDs and values destination UIDs, e.g. 42 maps to 7.
                        uids.put(String.valueOf(opened().getUID(msgs[i])), String.valueOf(copies[i].uid));
                    }
                }
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
            return uids;
        }

        /**
         * Copies the messages to the folder and removes them here; returns the uids as
         * copyMessages does.
         */
        public Map<String, String> moveMessages(IMessage[] messages, Folder destination) throws MessagingException {
            // If the copy throws, nothing is deleted; expunge removes every message marked DELETED
            // in this folder, not only these.
            Map<String, String> uids = copyMessages(messages, destination);
            setFlags(messages, new Flag[] {Flag.DELETED}, true);
            expunge();
            return uids;
        }

        /**
         * Unlike folder(), nothing is cached and each call gets a new handle.
         */
        private javax.mail.Folder folder(String name) throws MessagingException {
            try {
                return connect().getFolder(name);
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public void expunge() throws MessagingException {
            try {
                opened().expunge();
            } catch (javax.mail.MessagingException e) {
                throw wrap(e);
            }
        }

        @Override
        public Flag[] getPermanentFlags() {
            // Same array for every folder, so callers must not change it.
            return PERMANENT_FLAGS;
        }

        @Override
        public String getNewPushState(String oldPushState, IMessage message) {
            // Push state holds the next expected UID as uidNext=N and only moves forward; e.g.
            // with uidNext=100, UID 120 gives uidNext=121 while UID 50 keeps uidNext=100. A
            // missing or differently formed old state counts as 0.
            long uid = Long.parseLong(message.getUid());
            long old = 0;
            if (oldPushState != null && oldPushState.startsWith("uidNext=")) {
                old = Long.parseLong(oldPushState.substring("uidNext=".length()));
            }
            return uid + 1 > old ? "uidNext=" + (uid + 1) : oldPushState;
        }
    }
}
