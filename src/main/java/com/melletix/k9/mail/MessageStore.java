package com.melletix.k9.mail;

import android.app.Application;

import com.melletix.k9.Account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of mail folders: the account's server (IMAP, Exchange ActiveSync, WebDAV) or its local
 * database. One instance per account and kind is kept until removed.
 *
 * The stores are found by class name, so that this base class, and the account that holds its
 * stores, do not depend on every kind of store at compile time.
 */
public abstract class MessageStore {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public enum STORE_TYPE {
        IMAP("imap", "com.melletix.k9.mail.store.ImapStore"),
        EAS("eas", "com.melletix.k9.mail.store.EasStore"),
        WEBDAV("webdav", "com.melletix.k9.mail.store.WebDavStore"),
        LOCAL("local", "com.melletix.k9.mail.store.MELocalStore");

        /**
         * The scheme of the store URIs of this kind (its "+ssl" variants included).
         */
        final String scheme;

        final String className;

        STORE_TYPE(String scheme, String className) {
            this.scheme = scheme;
            this.className = className;
        }
    }

    private static final String EAS_LOCAL_STORE_CLASS = "com.melletix.k9.mail.store.exchange.EasLocalMessageStore";

    private static final Map<String, MessageStore> sRemoteStores = new HashMap<String, MessageStore>();

    private static final Map<String, MessageStore> sLocalStores = new HashMap<String, MessageStore>();

    private STORE_TYPE mType;

    /**
     * The store on the account's server, by the scheme of its store URI.
     */
    public static synchronized MessageStore getRemoteInstance(Account account) throws MessagingException {
        String uuid = account.getUuid();
        MessageStore store = sRemoteStores.get(uuid);
        if (store == null) {
            String uri = account.getStoreUri();
            for (STORE_TYPE type : STORE_TYPE.values()) {
                if (type != STORE_TYPE.LOCAL && uri != null && uri.startsWith(type.scheme)) {
                    store = create(type.className, uri, new Class<?>[] {Account.class}, account);
                    store.mType = type;
                }
            }
            if (store == null) {
                throw new MessagingException("Unable to locate an applicable Store for " + uri);
            }
            sRemoteStores.put(uuid, store);
        }
        return store;
    }

    /**
     * The account's local store; Exchange accounts keep theirs in an Exchange local store.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends MessageStore> T getLocalInstance(Account account, Application application)
            throws MessagingException {
        String uuid = account.getUuid();
        MessageStore store = sLocalStores.get(uuid);
        if (store == null) {
            String className = account.supportsEas() ? EAS_LOCAL_STORE_CLASS : STORE_TYPE.LOCAL.className;
            store = create(className, "local://" + uuid, new Class<?>[] {Account.class, Application.class},
                    account, application);
            store.mType = STORE_TYPE.LOCAL;
            sLocalStores.put(uuid, store);
        }
        return (T) store;
    }

    private static MessageStore create(String className, String uri, Class<?>[] types, Object... args)
            throws MessagingException {
        try {
            return (MessageStore) Class.forName(className).getConstructor(types).newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof MessagingException) {
                throw (MessagingException) e.getCause();
            }
            throw new MessagingException("Unable to create the Store for " + uri, e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new MessagingException("Unable to locate an applicable Store for " + uri, e);
        }
    }

    /**
     * Drops the account's remote store, so the next one is made from its current settings.
     */
    public static synchronized void remove(String uuid) {
        sRemoteStores.remove(uuid);
    }

    public static synchronized void removeLocal(String uuid) {
        sLocalStores.remove(uuid);
    }

    /**
     * The kind of the store, as it was made.
     */
    public STORE_TYPE getTYPE() {
        return mType;
    }

    public abstract Folder getFolder(String name);

    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;

    /**
     * Connects with the account's settings; throws when the server refuses them. A store without a
     * server has nothing to check.
     */
    public void checkSettings() throws MessagingException {
    }

    public boolean isIdleCapable() {
        return false;
    }

    /**
     * What keeps the given folders' changes coming from the server; null for stores that cannot.
     */
    public Pusher getPusher(PushReceiver mailReceiver, PushReceiver contactsReceiver, PushReceiver calendarReceiver,
            PushReceiver notesReceiver, PushReceiver tasksReceiver) {
        return null;
    }
}
