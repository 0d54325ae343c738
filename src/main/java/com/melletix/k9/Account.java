/*
 * Represents one mail account as a fixed uuid plus one AccountPreferences object that holds nearly
 * all of its settings, and most getters and setters here only read or write that object. Setters
 * change the settings in memory; savePreferences then writes them to the database and records in
 * mUnsavedChanges whether that write failed. An account is built in one of three ways: new, with a
 * random uuid and default settings; from storage, reading the database first and the shared
 * preferences second; or around settings supplied by the caller. The store accessors open the
 * local store, the remote store and the Exchange stores through their own classes. Remote Exchange
 * stores are returned only when the store URI begins with "eas". Two accounts are equal exactly
 * when their uuids are equal.
 */
package com.melletix.k9;

import android.app.Application;
import android.content.Context;

import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.StorageManager;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasLocalCalendarStore;
import com.melletix.k9.mail.store.exchange.EasLocalContactsStore;
import com.melletix.k9.mail.store.exchange.EasLocalNotesStore;
import com.melletix.k9.mail.store.exchange.EasLocalTasksStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

/**
 * A mail account: its uuid and its settings, which are kept in an {@link AccountPreferences}
 * and stored through {@link AccountsPreferencesDbManager}.
 */
public class Account implements BaseAccount {

    /**
     * The values of the folder push and folder display settings, read by getFolderDisplayMode and
     * written by setFolderPushMode.
     */
    public enum FolderMode {
        NONE, ALL, FIRST_CLASS, FIRST_AND_SECOND_CLASS, NOT_SECOND_CLASS
    }

    public enum ShowPictures {
        NEVER, ALWAYS, ONLY_FROM_CONTACTS
    }

    public enum Searchable {
        ALL, DISPLAYABLE, NONE
    }

    public enum MessageFormat {
        TEXT, HTML, AUTO
    }

    public enum QuoteStyle {
        PREFIX, HEADER
    }

    public static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.HTML;
    public static final QuoteStyle DEFAULT_QUOTE_STYLE = QuoteStyle.PREFIX;

    public static final String TYPE_WIFI = "WIFI";
    public static final String TYPE_MOBILE = "MOBILE";
    public static final String TYPE_OTHER = "OTHER";
    /**
     * The network type names that can be given to isCompressionEnabled and setCompression as keys.
     */
    public static final String[] COMPRESSION_TYPES = { TYPE_WIFI, TYPE_MOBILE, TYPE_OTHER };

    /** Name of the local folder holding messages waiting to be sent. */
    public static final String OUTBOX = "K9MAIL_INTERNAL_OUTBOX";

    /**
     * Set once in each constructor. It is the only input to equals and hashCode, and it keys the
     * stored settings, the store caches and the command managers.
     */
    private final String mUuid;
    /**
     * The first two constructors always leave this non-null. The third stores whatever object it
     * is given.
     */
    private AccountPreferences mPreferences;
    /**
     * Set by savePreferences after each attempt to write the settings, and settable from outside
     * through setUnsavedChanges.
     */
    private boolean mUnsavedChanges;
    /** The folder last chosen as a move or copy target while the app runs. */
    private String mLastSelectedFolder;

    /** A new account with the defaults for the given address. */
    protected Account(Context context, String emailAddress) {
        // A fresh random uuid, so a new account cannot collide with a stored one.
        mUuid = UUID.randomUUID().toString();
        mPreferences = new AccountPreferences();
        mPreferences.initializeNewAccountPreferences(this, emailAddress);
    }

    /**
     * A stored account. Its settings come from the database; an account stored only in the shared
     * preferences is read from there.
     */
    protected Account(Preferences preferences, String uuid) {
        mUuid = uuid;
        try {
            // An UnavailableStorageException is logged and leaves mPreferences null, so the
            // shared-preferences fallback below runs.
            mPreferences = AccountsPreferencesDbManager.getPreferences(preferences.getDatabase(), uuid);
        } catch (UnavailableStorageException e) {
            MLog.warn(MLog.getTag(this), "Settings of " + uuid + " not readable", e);
        }
        // Reached both when the database read failed and when the database returned no settings
        // for this uuid.
        if (mPreferences == null) {
            mPreferences = new AccountPreferences();
            mPreferences.loadAccountPreferencesFromSharedPreferences(preferences, this, uuid);
        }
    }

    /** An account whose settings were kept elsewhere, e.g. in a saved instance state. */
    protected Account(String uuid, AccountPreferences accountPreferences) {
        mUuid = uuid;
        // The given object is kept as it is and is not copied, so later changes the caller makes
        // to it show up in this account.
        mPreferences = accountPreferences;
    }

    public AccountPreferences getPreferences() {
        return mPreferences;
    }

    public String getUuid() {
        return mUuid;
    }

    public synchronized void save(Preferences preferences) {
        savePreferences(preferences);
    }

    /** Stores the settings; while that fails, the account has unsaved changes. */
    public synchronized void savePreferences(Preferences preferences) {
        try {
            // On success the flag is cleared. If the database cannot be reached, the settings stay
            // only in memory and the flag is set, so a later call can try again.
            AccountsPreferencesDbManager.savePreferences(preferences.getDatabase(), mUuid, mPreferences);
            mUnsavedChanges = false;
        } catch (UnavailableStorageException e) {
            MLog.warn(MLog.getTag(this), "Settings of " + mUuid + " not stored", e);
            mUnsavedChanges = true;
        }
    }

    /** Removes the stored settings and the local store of this account. */
    protected synchronized void delete(Preferences preferences) {
        try {
            // The steps run in order: first the stored settings, then the local store's data, then
            // the local and remote store instances cached for this uuid. An exception at any step
            // skips the steps after it and is only logged, so the method itself never throws.
            AccountsPreferencesDbManager.deletePreferences(preferences.getDatabase(), mUuid);
            getLocalStore().delete();
            MessageStore.removeLocal(mUuid);
            MessageStore.remove(mUuid);
        } catch (Exception e) {
            MLog.warn(MLog.getTag(this), "Unable to delete account " + mUuid, e);
        }
    }

    public String getLastSelectedFolder() {
        return mLastSelectedFolder;
    }

    public void setLastSelectedFolder(String folderName) {
        mLastSelectedFolder = folderName;
    }

    public boolean hasUnsavedChanges() {
        return mUnsavedChanges;
    }

    public void setUnsavedChanges(boolean unsavedChanges) {
        mUnsavedChanges = unsavedChanges;
    }

    /** The account's local store; one that cannot be opened is unavailable storage to the callers. */
    public LocalStore getLocalStore() throws UnavailableStorageException {
        try {
            // The store is obtained with the application instance held in K9.app.
            return MessageStore.getLocalInstance(this, K9.app);
        } catch (UnavailableStorageException e) {
            // Rethrown unchanged, so the MessagingException clause below wraps only the other
            // failures.
            throw e;
        } catch (MessagingException e) {
            // Any other store failure reaches callers as UnavailableStorageException, with the
            // original exception kept as its cause.
            throw new UnavailableStorageException(e.getMessage(), e);
        }
    }

    public MessageStore getRemoteStore() throws MessagingException {
        return MessageStore.getRemoteInstance(this);
    }

    /** The Exchange stores (calendar, contacts, notes, tasks) of an account not on Exchange: none. */
    public EasCalendarStore getCalendarStore() throws MessagingException {
        // Returns null for an account whose store URI does not begin with "eas". The local
        // Exchange store getters below make no such check.
        return supportsEas() ? EasCalendarStore.getStore(this) : null;
    }

    public EasLocalCalendarStore getLocalCalendarStore() {
        return EasCalendarStore.getLocalCalendarStore(this, K9.app);
    }

    public EasContactsStore getContactsStore() throws MessagingException {
        return supportsEas() ? EasContactsStore.getStore(this) : null;
    }

    public EasLocalContactsStore getLocalContactsStore() {
        return EasContactsStore.getLocalStore(this, K9.app);
    }

    public EasNotesStore getNotesStore() throws MessagingException {
        return supportsEas() ? EasNotesStore.getNotesStore(this) : null;
    }

    public EasLocalNotesStore getLocalNotesStore() {
        return EasNotesStore.getLocalNotesStore(this, K9.app);
    }

    public EasTasksStore getTasksStore() throws MessagingException {
        return supportsEas() ? EasTasksStore.getStore(this) : null;
    }

    public EasLocalTasksStore getLocalTasksStore() {
        return EasTasksStore.getLocalStore(this, K9.app);
    }

    /** The local store of the account's Exchange tasks, where the task screens keep them. */
    public EasLocalTasksStore getExchangeStore() {
        return getLocalTasksStore();
    }

    /** True while the storage holding this account's data is mounted. */
    public boolean isStorageAvailable(Context context) {
        // Asks the StorageManager whether the storage provider chosen in this account's settings
        // is ready. The Application cast requires the context's application context to be an
        // Application.
        return StorageManager.getInstance((Application) context.getApplicationContext()).isReady(mPreferences.getLocalStorageProviderId());
    }

    /** True while the account is being set up and not yet saved as finished. */
    public boolean isNewAccount(Context context) {
        // True while the setup flag is still set, or while Preferences has no account under this
        // uuid.
        return isSetup() || Preferences.getPreferences(context).getAccount(mUuid) == null;
    }

    /** No notification is shown during the quiet time or while new mail is not to be notified. */
    public boolean suppressesNotifications(Context context) {
        // Example: with new-mail notification on and the clock outside the quiet time, the result
        // is false. Switching notification off makes it true at any hour.
        return !isNotifyNewMail() || K9.isQuietTime();
    }

    public String getStoreUri() {
        return mPreferences.getStoreUri();
    }

    public void setStoreUri(String storeUri) {
        mPreferences.setStoreUri(storeUri);
    }

    public String getTransportUri() {
        return mPreferences.getTransportUri();
    }

    public void setTransportUri(String transportUri) {
        mPreferences.setTransportUri(transportUri);
    }

    public boolean supportsEas() {
        String uri = getStoreUri();
        // A case-sensitive prefix test, and a null URI gives false. The two methods that follow
        // return this same result.
        return uri != null && uri.startsWith("eas");
    }

    public boolean isEasAccount() {
        return supportsEas();
    }

    public boolean isExchangeAccount() {
        return supportsEas();
    }

    public boolean supportsImap() {
        String uri = getStoreUri();
        // This is a prefix test, so any URI whose text only starts with "imap" also counts.
        return uri != null && uri.startsWith("imap");
    }

    public boolean supportsPop3() {
        String uri = getStoreUri();
        return uri != null && uri.startsWith("pop3");
    }

    public String getDescription() {
        return mPreferences.getDescription();
    }

    /** The name shown to the user: the description, or the address when there is none. */
    public String getDisplayName() {
        String description = getDescription();
        // A null description falls back to the address; a non-null description is shown as it is.
        return description != null ? description : getEmail();
    }

    public void setDescription(String description) {
        mPreferences.setDescription(description);
    }

    public String getEmail() {
        return mPreferences.getEmailAddress();
    }

    public void setEmail(String email) {
        mPreferences.setEmailAddress(email);
        // The first identity, when there is one, takes the new address as well. Accounts with no
        // identities change only the settings.
        Identity identity = getIdentity(0);
        if (identity != null) {
            identity.setEmail(email);
        }
    }

    public Identity getIdentity(int i) {
        List<Identity> identities = mPreferences.getIdentities();
        // An index at or past the end gives null, so getIdentity(0) on an empty list returns null
        // rather than throwing.
        return i < identities.size() ? identities.get(i) : null;
    }

    public List<Identity> getIdentities() {
        return mPreferences.getIdentities();
    }

    /** The name of the first identity. */
    public NameAndSurname getIdentityName() {
        Identity identity = getIdentity(0);
        // Only the first identity is used; with no identities the getter returns null and the
        // setter below does nothing.
        return identity != null ? identity.getName() : null;
    }

    public void setIdentityName(NameAndSurname name) {
        Identity identity = getIdentity(0);
        if (identity != null) {
            identity.setName(name);
        }
    }

    public NameAndSurname getNameAndSurname() {
        return getIdentityName();
    }

    public void setNameAndSurname(NameAndSurname name) {
        setIdentityName(name);
    }

    public boolean isSetup() {
        return mPreferences.isSetup();
    }

    public void setSetup(boolean setup) {
        mPreferences.setSetup(setup);
    }

    public void setSetupPending(boolean pending) {
        // Marking setup as pending sets the same flag that isSetup reads.
        setSetup(pending);
    }

    public void setSettingsChecked(boolean checked) {
        mPreferences.setSettingsChecked(checked);
    }

    public int getAccountNumber() {
        return mPreferences.getAccountNumber();
    }

    public int getChipColor() {
        return mPreferences.getChipColor();
    }

    public int getDisplayCount() {
        return mPreferences.getDisplayCount();
    }

    public int getAutomaticCheckIntervalMinutes() {
        return mPreferences.getAutomaticCheckIntervalMinutes();
    }

    public int getCheckIntervalMinutes() {
        return getAutomaticCheckIntervalMinutes();
    }

    public void setAutomaticCheckIntervalMinutes(int minutes) {
        mPreferences.setAutomaticCheckIntervalMinutes(minutes);
    }

    /** Sets the check interval; true when it changed. */
    public boolean updateCheckInterval(int minutes) {
        // The value is always written. The result only reports a change: with an old interval of
        // 15, passing 15 gives false and passing 30 gives true.
        int old = getAutomaticCheckIntervalMinutes();
        setAutomaticCheckIntervalMinutes(minutes);
        return old != minutes;
    }

    public boolean isNotifyNewMail() {
        return mPreferences.isNotifyNewMail();
    }

    public void setNotifyNewMail(boolean notify) {
        mPreferences.setNotifyNewMail(notify);
    }

    public boolean isNotifySync() {
        return mPreferences.isNotifySync();
    }

    public void setNotifySync(boolean notify) {
        mPreferences.setNotifySync(notify);
    }

    public void setDeletePolicy(int policy) {
        mPreferences.setDeletePolicy(policy);
    }

    public String getInboxFolderName() {
        return mPreferences.getInboxFolderName();
    }

    public String getDraftsFolderName() {
        return mPreferences.getDraftsFolderName();
    }

    public String getSentFolderName() {
        return mPreferences.getSentFolderName();
    }

    public String getTrashFolderName() {
        return mPreferences.getTrashFolderName();
    }

    public String getSpamFolderName() {
        return mPreferences.getSpamFolderName();
    }

    public String getOutboxFolderName() {
        // The same constant for every account, not taken from the settings.
        return OUTBOX;
    }

    public String getAutoExpandFolderName() {
        return mPreferences.getAutoExpandFolderName();
    }

    /**
     * The folder that, beside the outbox, is never pushed: none, as the account keeps no other
     * local-only folder (the inbox is always pushed).
     */
    public String getDefaultFolderName() {
        return null;
    }

    public void setDraftsFolderName(String name) {
        mPreferences.setDraftsFolderName(name);
    }

    public void setSentFolderName(String name) {
        mPreferences.setSentFolderName(name);
    }

    public void setTrashFolderName(String name) {
        mPreferences.setTrashFolderName(name);
    }

    public String getArchiveFolderName() {
        return mPreferences.getArchiveFolderName();
    }

    public void setArchiveFolderName(String name) {
        mPreferences.setArchiveFolderName(name);
    }

    public void setSpamFolderName(String name) {
        mPreferences.setSpamFolderName(name);
    }

    public void setOAuthToken(String token) {
        mPreferences.setOAuthToken(token);
    }

    public String getContactsFolderName() {
        return mPreferences.getContactsFolderName();
    }

    public void setContactsFolderName(String name) {
        mPreferences.setContactsFolderName(name);
    }

    public String getCalendarFolderName() {
        return mPreferences.getCalendarFolderName();
    }

    public void setCalendarFolderName(String name) {
        mPreferences.setCalendarFolderName(name);
    }

    public String getNotesFolderName() {
        return mPreferences.getNotesFolderName();
    }

    public void setNotesFolderName(String name) {
        mPreferences.setNotesFolderName(name);
    }

    public String getTasksFolderName() {
        return mPreferences.getTasksFolderName();
    }

    public void setTasksFolderName(String name) {
        mPreferences.setTasksFolderName(name);
    }

    /** True for the folders the account gives a role: inbox, drafts, sent, trash, archive, spam, outbox. */
    public boolean isSpecialFolder(String folderName) {
        // Only the inbox is compared ignoring case, so "INBOX" matches an inbox named "Inbox". The
        // other roles need an exact match, so "sent" does not match "Sent". A null name gives
        // false, and so does a role whose configured name is null.
        return folderName != null && (folderName.equalsIgnoreCase(getInboxFolderName())
                || folderName.equals(getDraftsFolderName()) || folderName.equals(getSentFolderName())
                || folderName.equals(getTrashFolderName()) || folderName.equals(mPreferences.getArchiveFolderName())
                || folderName.equals(mPreferences.getSpamFolderName()) || folderName.equals(OUTBOX));
    }

    public int getMaxPushFolders() {
        return mPreferences.getMaxPushFolders();
    }

    public void setFolderPushMode(FolderMode mode) {
        mPreferences.setFolderPushMode(mode);
    }

    public boolean isSubscribedFoldersOnly() {
        return mPreferences.isSubscribedFoldersOnly();
    }

    public void setSubscribedFoldersOnly(boolean subscribedOnly) {
        mPreferences.setSubscribedFoldersOnly(subscribedOnly);
    }

    public boolean isSynchronizeChangesInstantly() {
        return mPreferences.isSynchronizeChangesInstantly();
    }

    public boolean isIdleCapable() {
        return mPreferences.isIdleCapable();
    }

    public int getLocalFolderSize() {
        return mPreferences.getLocalFolderSize();
    }

    public void setLocalFolderSize(int size) {
        mPreferences.setLocalFolderSize(size);
    }

    /** The most messages a folder sync fetches. */
    public int getPollLimit() {
        // The sync limit is the local folder size setting, so changing one changes the other.
        return getLocalFolderSize();
    }

    /** The Exchange sync window: how many items a sync request asks for. */
    public int getWindowSize() {
        return getExchangeSyncWindowSize();
    }

    public int getExchangeSyncWindowSize() {
        return mPreferences.getExchangeSyncWindowSize();
    }

    public FolderMode getFolderDisplayMode() {
        return mPreferences.getFolderDisplayMode();
    }

    /** The sync key of one folder on the Exchange server; null before its first sync. */
    public String getFolderSyncKey(String remoteName) {
        // Keys are the folder's remote name. A name never stored gives null, and so does one
        // removed by resetFolderSyncKey.
        return mPreferences.getFolderSyncKeys().get(remoteName);
    }

    public void setFolderSyncKey(String remoteName, String syncKey) {
        mPreferences.getFolderSyncKeys().put(remoteName, syncKey);
    }

    /** Forgets the folder's sync key, so its next sync starts over. */
    public void resetFolderSyncKey(String remoteName) {
        mPreferences.getFolderSyncKeys().remove(remoteName);
    }

    public String getFolderPushState(String remoteName) {
        return mPreferences.getFolderPushStates().get(remoteName);
    }

    public void setFolderPushState(String remoteName, String pushState) {
        mPreferences.getFolderPushStates().put(remoteName, pushState);
    }

    /**
     * Messages older than this are not synced: maximumPolledMessageAge days back from the start of
     * today; null when every message is synced (a negative age).
     */
    public Date getCutoffDate() {
        // A negative age turns the cutoff off. An age of 0 gives midnight at the start of today.
        int age = mPreferences.getMaximumPolledMessageAge();
        if (age < 0) {
            return null;
        }
        Calendar cutoff = Calendar.getInstance();
        // Clearing the time of day aligns the cutoff with a day boundary. With age 7 at 15:42, the
        // result is midnight seven days before today, not 15:42 seven days back.
        cutoff.set(Calendar.HOUR_OF_DAY, 0);
        cutoff.set(Calendar.MINUTE, 0);
        cutoff.set(Calendar.SECOND, 0);
        cutoff.set(Calendar.MILLISECOND, 0);
        cutoff.add(Calendar.DATE, -age);
        return cutoff.getTime();
    }

    public boolean isCompressionEnabled(String networkType) {
        // A network type with no entry counts as enabled. Checking for null first also prevents a
        // NullPointerException when the Boolean is unboxed.
        Boolean enabled = mPreferences.getCompressionMap().get(networkType);
        return enabled == null || enabled;
    }

    public void setCompression(String networkType, boolean enabled) {
        mPreferences.getCompressionMap().put(networkType, enabled);
    }

    public String getSupportedExchangeProtocolVersions() {
        return mPreferences.getSupportedExchangeProtocolVersions();
    }

    public void setSupportedExchangeProtocolVersions(String versions) {
        mPreferences.setSupportedExchangeProtocolVersions(versions);
    }

    public Double getExchangeProtocolVersion() {
        return mPreferences.getExchangeProtocolVersion();
    }

    public void setExchangeProtocolVersion(Double version) {
        mPreferences.setExchangeProtocolVersion(version);
    }

    public String getExchangeCertificateAlias() {
        return mPreferences.getExchangeCertificateAlias();
    }

    public void setExchangeCertificateAlias(String alias) {
        mPreferences.setExchangeCertificateAlias(alias);
    }

    public void setSyncKey(String syncKey) {
        mPreferences.setSyncKey(syncKey);
    }

    public String getSecurityKey() {
        return mPreferences.getSecurityKey();
    }

    public void setSecurityKey(String securityKey) {
        mPreferences.setSecurityKey(securityKey);
    }

    /** The sync key of one store type of this account; null before the first sync. */
    public String getStoreSyncKey(String storeType) {
        return mPreferences.getStoreSyncKeys().get(storeType);
    }

    public void setStoreSyncKey(String storeType, String syncKey) {
        mPreferences.getStoreSyncKeys().put(storeType, syncKey);
    }

    public boolean isServiceUnavailable() {
        return mPreferences.isIsServiceUnavailable();
    }

    public void setServiceUnavailable(boolean unavailable) {
        mPreferences.setIsServiceUnavailable(unavailable);
    }

    /** When the server was found unavailable, in ms. */
    public long getServiceUnavailableTimestamp() {
        return mPreferences.getServiceUnavailableTimestamp();
    }

    public long getServiceUnavailableSince() {
        return getServiceUnavailableTimestamp();
    }

    public void setServiceUnavailableTimestamp(long timestamp) {
        mPreferences.setServiceUnavailableTimestamp(timestamp);
    }

    /** How long the server stays unavailable, in ms. */
    public long getServiceUnavailableInterval() {
        return mPreferences.getServiceUnavailableInterval();
    }

    public long getServiceUnavailableDelay() {
        return getServiceUnavailableInterval();
    }

    public void setServiceUnavailableInterval(long interval) {
        mPreferences.setServiceUnavailableInterval(interval);
    }

    @Override
    public boolean equals(Object o) {
        // Only the uuid is compared, so two Account objects loaded separately for the same uuid
        // are equal even when their settings in memory differ. This matches hashCode.
        return o instanceof Account && ((Account) o).mUuid.equals(mUuid);
    }

    @Override
    public int hashCode() {
        return mUuid.hashCode();
    }

    @Override
    public String toString() {
        // Falls back to the address when there is no description, as getDisplayName does.
        return getDisplayName();
    }

    /** Set while a pushed change waits to be applied. */
    private volatile boolean mPendingUpdate;

    /**
     * The field is volatile, so a value written here on one thread is seen by reads on other
     * threads without a lock.
     */
    public void setPendingUpdate(boolean pendingUpdate) {
        mPendingUpdate = pendingUpdate;
    }

    public String getExpungePolicy() {
        return mPreferences.getExpungePolicy();
    }
}
