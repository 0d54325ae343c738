/*
 * Holds one account's settings as serializable fields with getters and setters, and fills them in
 * one of two ways: with fixed defaults for a new account, or from the app's SharedPreferences
 * under keys prefixed by the account UUID. initializeNewAccountPreferences sets defaults, builds
 * one identity and a notification setting, and claims a chip color in a separate preferences file
 * that all accounts share. loadAccountPreferencesFromSharedPreferences reads each key with a
 * fallback, decrypts or unescapes the store URI, and rebuilds the identity list. It may also
 * refresh IMAP capabilities or remove the account. Getters for the sync-key and push-state maps
 * replace a null map with an empty one.
 */
package com.melletix.k9;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.ImapStore;
import com.melletix.k9.mail.store.StorageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.bouncycastle.util.encoders.Base64;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;
import pl.meldetro.smimelib.crypto.PasswordBasedCipher;

/**
 * Account's preferences. Handles loading of account related settings.
 */
public class AccountPreferences implements Serializable {

    /**
     * Fixed serialization version; changing it makes Java deserialization reject instances written
     * with the old value.
     */
    private static final long serialVersionUID = 5516946195057746353L;

    private String mEmailAddress;
    /**
     * When true, the loader treats the stored store URI string as Base64 ciphertext and decrypts
     * it; when false it only unescapes it. The loader is the only code here that reads this flag.
     */
    private boolean mStoreUriEncrypted;
    /**
     * After loading this is the plain URI. It is null when no storeUri key exists, and an empty
     * string when decryption had nothing to work on or failed.
     */
    private String mStoreUri;
    private String mLocalStorageProviderId;
    private String mTransportUri;
    private String mDescription;
    private String mAlwaysBcc;
    private boolean mIdleCapable;
    private boolean mPushPollOnConnect;
    /**
     * New accounts get 15; the loader falls back to -1 when the key is missing.
     */
    private int mAutomaticCheckIntervalMinutes;
    /**
     * Never read from storage: both the initializer and the loader set this to 8.
     */
    private int mIdleRefreshMinutes;
    /**
     * Both the initializer and the loader force this to true; no stored key is read for it.
     */
    private boolean mSaveAllHeaders;
    private long mLastAutomaticCheckTime;
    private long mLatestOldMessageSeenTime;
    private long mServiceUnavailableTimestamp;
    private long mServiceUnavailableInterval;
    private boolean mIsServiceUnavailable;
    private boolean mNotifyNewMail;
    private boolean mNotifySelfNewMail;
    private boolean mNotifySync;
    private int mDeletePolicy;
    private String mInboxFolderName;
    private String mDraftsFolderName;
    private String mSentFolderName;
    private String mTrashFolderName;
    private String mArchiveFolderName;
    private String mSpamFolderName;
    private String mContactsFolderName;
    private String mCalendarFolderName;
    private String mNotesFolderName;
    private String mTasksFolderName;
    private String mExpungePolicy;
    private boolean mSyncRemoteDeletions;
    private boolean mSynchronizeChangesInstantly;
    private int mMaxPushFolders;
    private boolean goToUnreadMessageSearch;
    private boolean mNotificationShowsUnreadCount;
    private boolean subscribedFoldersOnly;
    private int maximumPolledMessageAge;
    private int maximumAutoDownloadMessageSize;
    private Account.MessageFormat mMessageFormat;
    private boolean mMessageReadReceipt;
    private boolean mEnableReadReceiptDialogBox;
    private Account.QuoteStyle mQuoteStyle;
    private String mQuotePrefix;
    private boolean mDefaultQuotedTextShown;
    private boolean mReplyAfterQuote;
    private String mAutoExpandFolderName;
    /**
     * The loader reads this (0 when missing) before the chip color, because it seeds the default
     * chip color. New accounts get -1 here.
     */
    private int mAccountNumber;
    /**
     * For new accounts generateChipColor chooses it. Loaded accounts read it from storage or
     * derive it from the account number. It is also the default LED color in the notification
     * setting.
     */
    private int mChipColor;
    private boolean mIsSignatureBeforeQuotedText;
    private String mCryptoApp;
    private boolean mCryptoAutoSignature;
    private boolean mEnabled;
    private String mSupportedExchangeProtocolVersions;
    /**
     * Boxed so it can stay null: the loader assigns it only when the exchangeProtocolVersion key
     * exists.
     */
    private Double mExchangeProtocolVersion;
    private String mExchangeCertificateAlias;
    private String mSyncKey;
    private String mSecurityKey;
    private int exchangeSyncWindowSize;
    private String exchangeLookbackSync;
    /**
     * Set by the loader to true exactly when the stored idleCapable key is missing; that case
     * triggers an IMAP capability refresh.
     */
    private boolean recheckIdleCapability;
    private int mLocalFolderSize;

    /**
     * The loader keeps this within 0..200 and replaces stored values outside that range with the
     * default display count.
     */
    private int mDisplayCount;
    /**
     * These three maps start non-null, but their setters accept null; the getters below swap a
     * null map for a new empty one.
     */
    private HashMap<String, String> mStoreSyncKeys = new HashMap<>();
    private HashMap<String, String> mFolderSyncKeys = new HashMap<>();
    private HashMap<String, String> mFolderPushStates = new HashMap<>();
    
    private Account.FolderMode mFolderDisplayMode;
    private Account.FolderMode mFolderSyncMode;
    private Account.FolderMode mFolderPushMode;
    private Account.FolderMode mFolderTargetMode;
    private Account.ShowPictures mShowPictures;
    /**
     * False on a fresh object; neither the initializer nor the loader changes it, only setSetup
     * does.
     */
    private boolean mIsSetup = false;
    private Account.Searchable searchableFolders;
    /**
     * The initializer and the loader both replace this list object, so a reference taken from
     * getIdentities before a load still points to the old list.
     */
    private List<Identity> identities = new ArrayList<Identity>();
    /**
     * Keyed by compression type; the loader adds one entry per Account.COMPRESSION_TYPES.
     * ConcurrentHashMap rejects null keys and values.
     */
    private Map<String, Boolean> compressionMap = new ConcurrentHashMap<String, Boolean>();
    /**
     * The loader reuses this object when present and creates it only if it is null.
     */
    private NotificationSetting mNotificationSetting;

    private String mOAuthToken;
    private String mIsOAuthRefreshToken;

    private boolean mAccountImported;
    private boolean mSettingsChecked;
    
    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.mEmailAddress = emailAddress;
    }

    public boolean isStoreUriEncrypted() {
        return mStoreUriEncrypted;
    }

    public void setStoreUriEncrypted(boolean storeUriEncrypted) {
        this.mStoreUriEncrypted = storeUriEncrypted;
    }

    public String getStoreUri() {
        return mStoreUri;
    }

    public void setStoreUri(String storeUri) {
        this.mStoreUri = storeUri;
    }

    public String getLocalStorageProviderId() {
        return mLocalStorageProviderId;
    }

    public void setLocalStorageProviderId(String localStorageProviderId) {
        this.mLocalStorageProviderId = localStorageProviderId;
    }

    public String getTransportUri() {
        return mTransportUri;
    }

    public void setTransportUri(String transportUri) {
        this.mTransportUri = transportUri;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getAlwaysBcc() {
        return mAlwaysBcc;
    }

    public void setAlwaysBcc(String alwaysBcc) {
        this.mAlwaysBcc = alwaysBcc;
    }

    public int getAutomaticCheckIntervalMinutes() {
        return mAutomaticCheckIntervalMinutes;
    }

    public void setAutomaticCheckIntervalMinutes(int automaticCheckIntervalMinutes) {
        this.mAutomaticCheckIntervalMinutes = automaticCheckIntervalMinutes;
    }

    public int getIdleRefreshMinutes() {
        return mIdleRefreshMinutes;
    }

    public void setIdleRefreshMinutes(int idleRefreshMinutes) {
        this.mIdleRefreshMinutes = idleRefreshMinutes;
    }

    public boolean isSaveAllHeaders() {
        return mSaveAllHeaders;
    }

    public void setSaveAllHeaders(boolean saveAllHeaders) {
        this.mSaveAllHeaders = saveAllHeaders;
    }

    public boolean isPushPollOnConnect() {
        return mPushPollOnConnect;
    }

    public void setPushPollOnConnect(boolean pushPollOnConnect) {
        this.mPushPollOnConnect = pushPollOnConnect;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.mDisplayCount = displayCount;
    }

    public long getLastAutomaticCheckTime() {
        return mLastAutomaticCheckTime;
    }

    public void setLastAutomaticCheckTime(long lastAutomaticCheckTime) {
        this.mLastAutomaticCheckTime = lastAutomaticCheckTime;
    }

    public long getLatestOldMessageSeenTime() {
        return mLatestOldMessageSeenTime;
    }

    public void setLatestOldMessageSeenTime(long latestOldMessageSeenTime) {
        this.mLatestOldMessageSeenTime = latestOldMessageSeenTime;
    }

    public boolean isNotifyNewMail() {
        return mNotifyNewMail;
    }

    public void setNotifyNewMail(boolean notifyNewMail) {
        this.mNotifyNewMail = notifyNewMail;
    }

    public boolean isNotifySelfNewMail() {
        return mNotifySelfNewMail;
    }

    public void setNotifySelfNewMail(boolean notifySelfNewMail) {
        this.mNotifySelfNewMail = notifySelfNewMail;
    }

    public boolean isNotifySync() {
        return mNotifySync;
    }

    public void setNotifySync(boolean notifySync) {
        this.mNotifySync = notifySync;
    }

    public int getDeletePolicy() {
        return mDeletePolicy;
    }

    public void setDeletePolicy(int deletePolicy) {
        this.mDeletePolicy = deletePolicy;
    }

    public String getInboxFolderName() {
        return mInboxFolderName;
    }

    public void setInboxFolderName(String inboxFolderName) {
        this.mInboxFolderName = inboxFolderName;
    }

    public String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    public void setDraftsFolderName(String draftsFolderName) {
        this.mDraftsFolderName = draftsFolderName;
    }

    public String getSentFolderName() {
        return mSentFolderName;
    }

    public void setSentFolderName(String sentFolderName) {
        this.mSentFolderName = sentFolderName;
    }

    public String getTrashFolderName() {
        return mTrashFolderName;
    }

    public void setTrashFolderName(String trashFolderName) {
        this.mTrashFolderName = trashFolderName;
    }

    public String getArchiveFolderName() {
        return mArchiveFolderName;
    }

    public void setArchiveFolderName(String archiveFolderName) {
        this.mArchiveFolderName = archiveFolderName;
    }

    public String getSpamFolderName() {
        return mSpamFolderName;
    }

    public void setSpamFolderName(String spamFolderName) {
        this.mSpamFolderName = spamFolderName;
    }

    public String getContactsFolderName() {
        return mContactsFolderName;
    }

    public void setContactsFolderName(String contactsFolderName) {
        this.mContactsFolderName = contactsFolderName;
    }

    public String getCalendarFolderName() {
        return mCalendarFolderName;
    }

    public void setCalendarFolderName(String calendarFolderName) {
        this.mCalendarFolderName = calendarFolderName;
    }

    public String getNotesFolderName() {
        return mNotesFolderName;
    }

    public void setNotesFolderName(String notesFolderName) {
        this.mNotesFolderName = notesFolderName;
    }

    public String getTasksFolderName() {
        return mTasksFolderName;
    }

    public void setTasksFolderName(String tasksFolderName) {
        this.mTasksFolderName = tasksFolderName;
    }

    public String getExpungePolicy() {
        return mExpungePolicy;
    }

    public void setExpungePolicy(String expungePolicy) {
        this.mExpungePolicy = expungePolicy;
    }

    public boolean isSyncRemoteDeletions() {
        return mSyncRemoteDeletions;
    }

    public void setSyncRemoteDeletions(boolean syncRemoteDeletions) {
        this.mSyncRemoteDeletions = syncRemoteDeletions;
    }

    public boolean isSynchronizeChangesInstantly() {
        return mSynchronizeChangesInstantly;
    }

    public void setSynchronizeChangesInstantly(boolean synchronizeChangesInstantly) {
        this.mSynchronizeChangesInstantly = synchronizeChangesInstantly;
    }

    public int getMaxPushFolders() {
        return mMaxPushFolders;
    }

    public void setMaxPushFolders(int maxPushFolders) {
        this.mMaxPushFolders = maxPushFolders;
    }

    public boolean isGoToUnreadMessageSearch() {
        return goToUnreadMessageSearch;
    }

    public void setGoToUnreadMessageSearch(boolean goToUnreadMessageSearch) {
        this.goToUnreadMessageSearch = goToUnreadMessageSearch;
    }

    public boolean isNotificationShowsUnreadCount() {
        return mNotificationShowsUnreadCount;
    }

    public void setNotificationShowsUnreadCount(boolean notificationShowsUnreadCount) {
        this.mNotificationShowsUnreadCount = notificationShowsUnreadCount;
    }

    public boolean isSubscribedFoldersOnly() {
        return subscribedFoldersOnly;
    }

    public void setSubscribedFoldersOnly(boolean subscribedFoldersOnly) {
        this.subscribedFoldersOnly = subscribedFoldersOnly;
    }

    public int getExchangeSyncWindowSize() {
        return exchangeSyncWindowSize;
    }

    public void setExchangeSyncWindowSize(int exchangeSyncWindowSize) {
        this.exchangeSyncWindowSize = exchangeSyncWindowSize;
    }

    public String getExchangeLookbackSync() {
        return exchangeLookbackSync;
    }

    public void setExchangeLookbackSync(String exchangeLookbackSync) {
        this.exchangeLookbackSync = exchangeLookbackSync;
    }

    public int getMaximumPolledMessageAge() {
        return maximumPolledMessageAge;
    }

    public void setMaximumPolledMessageAge(int maximumPolledMessageAge) {
        this.maximumPolledMessageAge = maximumPolledMessageAge;
    }

    public int getMaximumAutoDownloadMessageSize() {
        return maximumAutoDownloadMessageSize;
    }

    public void setMaximumAutoDownloadMessageSize(int maximumAutoDownloadMessageSize) {
        this.maximumAutoDownloadMessageSize = maximumAutoDownloadMessageSize;
    }

    public boolean isMessageReadReceipt() {
        return mMessageReadReceipt;
    }

    public void setMessageReadReceipt(boolean messageReadReceipt) {
        this.mMessageReadReceipt = messageReadReceipt;
    }

    public boolean isEnableReadReceiptDialogBox() {
        return mEnableReadReceiptDialogBox;
    }

    public void setEnableReadReceiptDialogBox(boolean enableReadReceiptDialogBox) {
        this.mEnableReadReceiptDialogBox = enableReadReceiptDialogBox;
    }

    public String getQuotePrefix() {
        return mQuotePrefix;
    }

    public void setQuotePrefix(String quotePrefix) {
        this.mQuotePrefix = quotePrefix;
    }

    public boolean isDefaultQuotedTextShown() {
        return mDefaultQuotedTextShown;
    }

    public void setDefaultQuotedTextShown(boolean defaultQuotedTextShown) {
        this.mDefaultQuotedTextShown = defaultQuotedTextShown;
    }

    public boolean isReplyAfterQuote() {
        return mReplyAfterQuote;
    }

    public void setReplyAfterQuote(boolean replyAfterQuote) {
        this.mReplyAfterQuote = replyAfterQuote;
    }

    public String getAutoExpandFolderName() {
        return mAutoExpandFolderName;
    }

    public void setAutoExpandFolderName(String autoExpandFolderName) {
        this.mAutoExpandFolderName = autoExpandFolderName;
    }

    public int getAccountNumber() {
        return mAccountNumber;
    }

    public void setAccountNumber(int accountNumber) {
        this.mAccountNumber = accountNumber;
    }

    public int getChipColor() {
        return mChipColor;
    }

    public void setChipColor(int chipColor) {
        this.mChipColor = chipColor;
    }

    public boolean isIsSignatureBeforeQuotedText() {
        return mIsSignatureBeforeQuotedText;
    }

    public void setIsSignatureBeforeQuotedText(boolean isSignatureBeforeQuotedText) {
        this.mIsSignatureBeforeQuotedText = isSignatureBeforeQuotedText;
    }

    public String getCryptoApp() {
        return mCryptoApp;
    }

    public void setCryptoApp(String cryptoApp) {
        this.mCryptoApp = cryptoApp;
    }

    public boolean isCryptoAutoSignature() {
        return mCryptoAutoSignature;
    }

    public void setCryptoAutoSignature(boolean cryptoAutoSignature) {
        this.mCryptoAutoSignature = cryptoAutoSignature;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    public String getSupportedExchangeProtocolVersions() {
        return mSupportedExchangeProtocolVersions;
    }

    public void setSupportedExchangeProtocolVersions(String supportedExchangeProtocolVersions) {
        this.mSupportedExchangeProtocolVersions = supportedExchangeProtocolVersions;
    }

    public Double getExchangeProtocolVersion() {
        return mExchangeProtocolVersion;
    }

    public void setExchangeProtocolVersion(Double exchangeProtocolVersion) {
        this.mExchangeProtocolVersion = exchangeProtocolVersion;
    }

    public String getExchangeCertificateAlias() {
        return mExchangeCertificateAlias;
    }

    public void setExchangeCertificateAlias(String exchangeCertificateAlias) {
        this.mExchangeCertificateAlias = exchangeCertificateAlias;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public void setSyncKey(String syncKey) {
        this.mSyncKey = syncKey;
    }

    public String getSecurityKey() {
        return mSecurityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.mSecurityKey = securityKey;
    }

    public boolean isIsServiceUnavailable() {
        return mIsServiceUnavailable;
    }

    public void setIsServiceUnavailable(boolean isServiceUnavailable) {
        this.mIsServiceUnavailable = isServiceUnavailable;
    }

    public long getServiceUnavailableTimestamp() {
        return mServiceUnavailableTimestamp;
    }

    public void setServiceUnavailableTimestamp(long serviceUnavailableTimestamp) {
        this.mServiceUnavailableTimestamp = serviceUnavailableTimestamp;
    }

    public long getServiceUnavailableInterval() {
        return mServiceUnavailableInterval;
    }

    public void setServiceUnavailableInterval(long serviceUnavailableInterval) {
        this.mServiceUnavailableInterval = serviceUnavailableInterval;
    }

    public boolean isIdleCapable() {
        return mIdleCapable;
    }

    public void setIdleCapable(boolean idleCapable) {
        this.mIdleCapable = idleCapable;
    }

    public boolean isRecheckIdleCapability() {
        return recheckIdleCapability;
    }

    public void setRecheckIdleCapability(boolean recheckIdleCapability) {
        this.recheckIdleCapability = recheckIdleCapability;
    }

    public int getLocalFolderSize() {
        return mLocalFolderSize;
    }

    public void setLocalFolderSize(int localFolderSize) {
        this.mLocalFolderSize = localFolderSize;
    }

    public Account.MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    public void setMessageFormat(Account.MessageFormat messageFormat) {
        this.mMessageFormat = messageFormat;
    }

    public Account.QuoteStyle getQuoteStyle() {
        return mQuoteStyle;
    }

    public void setQuoteStyle(Account.QuoteStyle quoteStyle) {
        this.mQuoteStyle = quoteStyle;
    }

    public Account.ShowPictures getShowPictures() {
        return mShowPictures;
    }

    public void setShowPictures(Account.ShowPictures showPictures) {
        this.mShowPictures = showPictures;
    }

    public NotificationSetting getNotificationSetting() {
        return mNotificationSetting;
    }

    public void setNotificationSetting(NotificationSetting notificationSetting) {
        this.mNotificationSetting = notificationSetting;
    }

    public Account.FolderMode getFolderDisplayMode() {
        return mFolderDisplayMode;
    }

    public void setFolderDisplayMode(Account.FolderMode folderDisplayMode) {
        this.mFolderDisplayMode = folderDisplayMode;
    }

    public Account.FolderMode getFolderSyncMode() {
        return mFolderSyncMode;
    }

    public void setFolderSyncMode(Account.FolderMode folderSyncMode) {
        this.mFolderSyncMode = folderSyncMode;
    }

    public Account.FolderMode getFolderPushMode() {
        return mFolderPushMode;
    }

    public void setFolderPushMode(Account.FolderMode folderPushMode) {
        this.mFolderPushMode = folderPushMode;
    }

    public Account.FolderMode getFolderTargetMode() {
        return mFolderTargetMode;
    }

    public void setFolderTargeMtode(Account.FolderMode folderTargetMode) {
        this.mFolderTargetMode = folderTargetMode;
    }

    public Account.Searchable getSearchableFolders() {
        return searchableFolders;
    }

    public void setSearchableFolders(Account.Searchable searchableFolders) {
        this.searchableFolders = searchableFolders;
    }

    /**
     * Returns the live list, so callers that add or remove identities change this object directly.
     */
    public List<Identity> getIdentities() {
        return identities;
    }

    public void setIdentities(List<Identity> identities) {
        this.identities = identities;
    }

    /**
     * Returns the live map. Its declared type is Map, although the setter accepts only a
     * ConcurrentHashMap.
     */
    public Map<String, Boolean> getCompressionMap() {
        return compressionMap;
    }

    /**
     * Taking ConcurrentHashMap as the parameter type keeps the field concurrent unless null is
     * passed.
     */
    public void setCompressionMap(ConcurrentHashMap<String, Boolean> compressionMap) {
        this.compressionMap = compressionMap;
    }


    /**
     * Fills the fields with new-account defaults instead of reading storage. The account is passed
     * to the default identity and to generateChipColor. Nothing is written to the main settings
     * store here, but every call permanently claims one palette color while any remain unclaimed.
     */
    public void initializeNewAccountPreferences(Account account, String emailAddress) {
        this.mEmailAddress = emailAddress;
        // Same default provider the loader falls back to when localStorageProvider is missing.
        this.mLocalStorageProviderId = StorageManager.getInstance(K9.app).getDefaultProviderId();
        this.mAutomaticCheckIntervalMinutes = 15;
        this.mIdleRefreshMinutes = 8;
        this.mSaveAllHeaders = true;
        this.mPushPollOnConnect = true;
        // K9.DEFAULT_DISPLAY_COUNT is also what the loader uses for missing or out-of-range
        // counts.
        this.mDisplayCount = K9.DEFAULT_DISPLAY_COUNT;
        this.mAccountNumber = -1;
        this.mNotifyNewMail = true;
        this.mNotifySync = true;
        this.mNotifySelfNewMail = true;
        this.mFolderDisplayMode = Account.FolderMode.FIRST_CLASS;
        this.mFolderSyncMode = Account.FolderMode.FIRST_CLASS;
        this.mFolderPushMode = Account.FolderMode.FIRST_CLASS;
        this.mFolderTargetMode = Account.FolderMode.FIRST_CLASS;
        this.mShowPictures = Account.ShowPictures.NEVER;
        this.mIsSignatureBeforeQuotedText = false;
        this.mExpungePolicy = "EXPUNGE_IMMEDIATELY";
        this.mAutoExpandFolderName = "Inbox";
        this.mInboxFolderName = "Inbox";
        this.mMaxPushFolders = 10;
        // Side effect: the chosen color is committed to chip_color_prefs as used.
        this.mChipColor = generateChipColor(K9.app.getSharedPreferences("chip_color_prefs", Context.MODE_PRIVATE), account);
        this.goToUnreadMessageSearch = false;
        this.mNotificationShowsUnreadCount = true;
        this.subscribedFoldersOnly = false;
        // The values 14, 10 and 65536 match the loader's defaults for these keys; the
        // exchangeLookbackSync default of "2" does not, because the loader uses "4".
        this.maximumPolledMessageAge = 14;
        this.exchangeSyncWindowSize = 10;
        this.exchangeLookbackSync = "2";
        this.maximumAutoDownloadMessageSize = 65536;
        this.mMessageFormat = Account.DEFAULT_MESSAGE_FORMAT;
        this.mMessageReadReceipt = false;
        this.mEnableReadReceiptDialogBox = true;
        this.mQuoteStyle = Account.DEFAULT_QUOTE_STYLE;
        this.mQuotePrefix = ">";
        this.mDefaultQuotedTextShown = true;
        this.mReplyAfterQuote = false;
        this.mSyncRemoteDeletions = true;
        this.mCryptoApp = "apg";
        this.mCryptoAutoSignature = false;
        this.mEnabled = true;
        this.mSynchronizeChangesInstantly = true;
        this.mLocalFolderSize = 2000;
        this.searchableFolders = Account.Searchable.ALL;
        // A fresh list replaces any earlier identities, so the new account starts with exactly
        // one.
        this.identities = new ArrayList<Identity>();
        Identity identity = new Identity(account);
        // The default identity starts with signatures off and a localized description from
        // resources; its name and email are not set here.
        identity.setSignatureUse(false);
        identity.setDescription(K9.app.getString(R.string.default_identity_description));
        this.identities.add(identity);
        // Notification defaults: vibrate and ring on, vibrate pattern 0 with 5 times, and the
        // system notification sound. The LED color is copied from mChipColor, so the chip color
        // must already be chosen by this point.
        mNotificationSetting = new NotificationSetting();
        mNotificationSetting.setVibrate(true);
        mNotificationSetting.setVibratePattern(0);
        mNotificationSetting.setVibrateTimes(5);
        mNotificationSetting.setRing(true);
        mNotificationSetting.setRingtone("content://settings/system/notification_sound");
        mNotificationSetting.setLedColor(mChipColor);
        mIdleCapable = false;
    }

    /**
     * Picks a chip color that these preferences do not yet mark as used. Used colors are stored as
     * string values under keys "used_chip_color_<color>". Each one is removed from a copy of the
     * palette, and a random remaining color is chosen and recorded. When no color remains, a
     * random opaque color is returned and nothing is recorded.
     */
    private int generateChipColor(SharedPreferences sharedPreferences, Account account) {
        Integer[] chipColors = new Integer[] {
                                -3273216,
                                -14923929,
                                -16737997,
                                -8702902,
                                -10053172,
                                -16621455
                            };
        int chipColor;
        Map<String, ?> prefsMap = sharedPreferences.getAll();
        // Copies the palette into a Vector so used entries can be removed without touching the
        // array.
        Vector<Integer> chipColorsVector = new Vector<Integer>(Arrays.asList(chipColors));
        // A null map is treated as empty, which leaves every palette color available.
        if (prefsMap == null) {
            prefsMap = new HashMap<String, Object>();
        }
        // Skip colors already taken by other accounts
        for (String key:prefsMap.keySet()) {
            // Each value is turned back into text with toString and parsed with Integer.valueOf,
            // so a non-numeric value under such a key throws NumberFormatException. Because the
            // argument is a boxed Integer, remove(Object) runs rather than remove(int): it drops
            // the first equal palette entry and ignores colors not in the palette.
            if (key.startsWith("used_chip_color_")) {
                chipColorsVector.remove(Integer.valueOf(prefsMap.get(key).toString()));
            }
        }
        // With every palette color taken, nextInt(0xffffff) yields 0..0xfffffe and OR-ing
        // 0xff000000 fills the top byte. For example, 0x123456 becomes 0xff123456, a negative int.
        // This color is not recorded, so later calls can return it again.
        if (chipColorsVector.size() == 0) {
            chipColor = (new Random().nextInt(0xffffff)) | 0xff000000;
        } else {
            int rnd;
            if (chipColorsVector.size() == 7) {
                rnd = 0;
            } else {
                // Uniform choice among the colors still left; for example, with two of the six
                // used it picks among the remaining four.
                rnd = new Random().nextInt(chipColorsVector.size());
            }
            chipColor = chipColorsVector.elementAt(rnd);
            // commit() writes synchronously, so the claim is stored before the color is returned.
            // The key embeds the color value, so claiming the same color twice overwrites one
            // entry instead of adding another.
            sharedPreferences.edit().putString("used_chip_color_"
                                                + chipColor, chipColor + "").commit();
        }
        return chipColor;
    }

    /**
     * Reads this account's settings from the app storage and overwrites the current field values.
     * Each setting sits under accountUuid + "." + name and has a fallback for a missing key. Order
     * matters: the account number must be read before the chip color it seeds, and the chip color
     * before the LED color that defaults to it. Effects reach beyond this object: decrypt may set
     * K9's crypto error flag, and the idle check may refresh IMAP capabilities or remove the
     * account.
     */
    public void loadAccountPreferencesFromSharedPreferences(Preferences preferences, Account account, String accountUuid) {
        SharedPreferences sharedPreferences = preferences.getStorage();
        String storeUri;


        // A missing email address becomes an empty string, not null.
        mEmailAddress = sharedPreferences.getString(accountUuid + ".emailAddress", "");
        mStoreUriEncrypted = sharedPreferences.getBoolean(accountUuid + ".storeUriEncrypted", false);
        storeUri = sharedPreferences.getString(accountUuid + ".storeUri", null);
        if (storeUri != null) {
            // An encrypted URI is Base64-decoded and then decrypted, and a failed decryption
            // leaves mStoreUri as "" rather than null. An unencrypted URI is only unescaped.
            if (mStoreUriEncrypted) {
                // Base64.decode turns the stored text into the ciphertext bytes that decrypt
                // expects.
                mStoreUri = decrypt(Base64.decode(storeUri));
            } else {
                mStoreUri = Utility.unescapeUri(storeUri);
            }
        } else {
            // Explicit null so a previously held URI does not survive a reload when the key is
            // gone.
            mStoreUri = null;
        }
        mLocalStorageProviderId = sharedPreferences.getString(accountUuid + ".localStorageProvider", StorageManager.getInstance(K9.app).getDefaultProviderId());
        // The transport URI is read with a null default and passed straight to unescapeUri; the
        // code never decrypts it.
        mTransportUri = Utility.unescapeUri(sharedPreferences.getString(accountUuid + ".transportUri", null));

        mDescription = sharedPreferences.getString(accountUuid + ".description", null);
        // The fallback is the field's current value, so a missing key keeps whatever mAlwaysBcc
        // already held (null on a fresh object).
        mAlwaysBcc = sharedPreferences.getString(accountUuid + ".alwaysBcc", mAlwaysBcc);
        mAutomaticCheckIntervalMinutes = sharedPreferences.getInt(accountUuid + ".automaticCheckIntervalMinutes", -1);
        // Neither value is stored; every load resets both to fixed values.
        mIdleRefreshMinutes = 8;
        mSaveAllHeaders = true;
        mPushPollOnConnect = sharedPreferences.getBoolean(accountUuid + ".pushPollOnConnect", true);
        mDisplayCount = sharedPreferences.getInt(accountUuid + ".displayCount", K9.DEFAULT_DISPLAY_COUNT);
        // A stored 250 or -5 both become K9.DEFAULT_DISPLAY_COUNT, while 0 and 200 are kept.
        if (mDisplayCount < 0 || mDisplayCount > 200) {
            mDisplayCount = K9.DEFAULT_DISPLAY_COUNT;
        }
        mLastAutomaticCheckTime = sharedPreferences.getLong(accountUuid + ".lastAutomaticCheckTime", 0);
        mLatestOldMessageSeenTime = sharedPreferences.getLong(accountUuid + ".latestOldMessageSeenTime", 0);
        // Missing notifyNewMail and notifyMailCheck keys load as false, while a new account sets
        // both to true.
        mNotifyNewMail = sharedPreferences.getBoolean(accountUuid + ".notifyNewMail", false);
        mNotifySelfNewMail = sharedPreferences.getBoolean(accountUuid + ".notifySelfNewMail", true);
        mNotifySync = sharedPreferences.getBoolean(accountUuid + ".notifyMailCheck", false);
        mDeletePolicy = sharedPreferences.getInt(accountUuid + ".deletePolicy", 0);

        // Each folder name falls back to a fixed English name when its key is missing.
        mInboxFolderName = sharedPreferences.getString(accountUuid + ".inboxFolderName", "Inbox");
        mDraftsFolderName = sharedPreferences.getString(accountUuid + ".draftsFolderName", "Drafts");
        mSentFolderName = sharedPreferences.getString(accountUuid + ".sentFolderName", "Sent");
        mTrashFolderName = sharedPreferences.getString(accountUuid + ".trashFolderName", "Trash");
        mArchiveFolderName = sharedPreferences.getString(accountUuid + ".archiveFolderName", "Archive");
        mSpamFolderName = sharedPreferences.getString(accountUuid + ".spamFolderName", "Spam");
        mContactsFolderName = sharedPreferences.getString(accountUuid + ".contactsFolderName", "Contacts");
        mCalendarFolderName = sharedPreferences.getString(accountUuid + ".calendarFolderName", "Calendar");
        mNotesFolderName = sharedPreferences.getString(accountUuid + ".notesFolderName", "Notes");
        mTasksFolderName = sharedPreferences.getString(accountUuid + ".tasksFolderName", "Tasks");

        mExpungePolicy = sharedPreferences.getString(accountUuid + ".expungePolicy", "EXPUNGE_IMMEDIATELY");
        mSyncRemoteDeletions = sharedPreferences.getBoolean(accountUuid + ".syncRemoteDeletions", true);
        mSynchronizeChangesInstantly = sharedPreferences.getBoolean(accountUuid + ".syncChangesInstantly", true);
        mMaxPushFolders = sharedPreferences.getInt(accountUuid + ".maxPushFolders", 10);
        goToUnreadMessageSearch = sharedPreferences.getBoolean(accountUuid + ".goToUnreadMessageSearch", false);
        mNotificationShowsUnreadCount = sharedPreferences.getBoolean(accountUuid + ".notificationUnreadCount", true);
        subscribedFoldersOnly = sharedPreferences.getBoolean(accountUuid + ".subscribedFoldersOnly", false);
        exchangeSyncWindowSize = sharedPreferences.getInt(accountUuid + ".exchangeSyncWindowSize", 10);
        // A missing key loads as "4", while new accounts start with "2".
        exchangeLookbackSync = sharedPreferences.getString(accountUuid + ".exchangeLookbackSync", "4");
        maximumPolledMessageAge = sharedPreferences.getInt(accountUuid + ".maximumPolledMessageAge", 14);

        maximumAutoDownloadMessageSize = sharedPreferences.getInt(accountUuid + ".maximumAutoDownloadMessageSize", 65536);
        // This read has no catch. A stored name that is not a MessageFormat constant makes valueOf
        // throw IllegalArgumentException out of this method, and every field after this point
        // stays unloaded.
        mMessageFormat = Account.MessageFormat.valueOf(sharedPreferences.getString(accountUuid + ".messageFormat", Account.DEFAULT_MESSAGE_FORMAT.name()));
        mMessageReadReceipt = sharedPreferences.getBoolean(accountUuid + ".messageReadReceipt", false);
        mEnableReadReceiptDialogBox = sharedPreferences.getBoolean(accountUuid + ".enableReadReceiptDialogBox", true);
        // Same as the line above: an unknown stored QuoteStyle name aborts the rest of the load.
        mQuoteStyle = Account.QuoteStyle.valueOf(sharedPreferences.getString(accountUuid + ".quoteStyle", Account.DEFAULT_QUOTE_STYLE.name()));
        mQuotePrefix = sharedPreferences.getString(accountUuid + ".quotePrefix", ">");
        mDefaultQuotedTextShown = sharedPreferences.getBoolean(accountUuid + ".defaultQuotedTextShown", true);
        mReplyAfterQuote = sharedPreferences.getBoolean(accountUuid + ".replyAfterQuote", false);
        // Reads key accountUuid.useCompression.<type> for each type, defaulting to true. Map
        // entries under other keys are not cleared.
        for (String type : Account.COMPRESSION_TYPES) {
            compressionMap.put(type, sharedPreferences.getBoolean(accountUuid + ".useCompression." + type,
                        true));
        }

        mAutoExpandFolderName = sharedPreferences.getString(accountUuid + ".autoExpandFolderName", "Inbox");
        // Falls back to 0, which then seeds the default chip color below.
        mAccountNumber = sharedPreferences.getInt(accountUuid + ".accountNumber", 0);

        // Default chip color is derived from the account number
        Random random = new Random(mAccountNumber + 4L);
        // The Random is seeded with the account number, so the same number always gives the same
        // default. With draws a, b and c, each in 0..111, the default is c*65535 + a + b*255 -
        // 16777216; for example, a = b = c = 0 gives -16777216.
        int lowerColorPart = random.nextInt(112) + random.nextInt(112) * 255;
        // The fallback expression is evaluated before getInt runs, so the draws happen even when a
        // stored chipColor exists.
        mChipColor = sharedPreferences.getInt(accountUuid + ".chipColor", random.nextInt(112) * 65535 + lowerColorPart - 16777216);

        try {
            // Unlike the two enum reads above, an unknown stored name, or a value that is not a
            // string, is caught here and falls back to NEVER.
            mShowPictures = Account.ShowPictures.valueOf(sharedPreferences.getString(accountUuid + ".showPicturesEnum", Account.ShowPictures.NEVER.name()));
        } catch (Exception e) {
            mShowPictures = Account.ShowPictures.NEVER;
        }

        // An existing setting object is updated in place, so anyone already holding it sees the
        // loaded values.
        if (mNotificationSetting == null) {
            mNotificationSetting = new NotificationSetting();
        }
        mNotificationSetting.setVibrate(sharedPreferences.getBoolean(accountUuid + ".vibrate", false));
        mNotificationSetting.setVibratePattern(sharedPreferences.getInt(accountUuid + ".vibratePattern", 0));
        mNotificationSetting.setVibrateTimes(sharedPreferences.getInt(accountUuid + ".vibrateTimes", 5));
        mNotificationSetting.setRing(sharedPreferences.getBoolean(accountUuid + ".ring", true));
        mNotificationSetting.setRingtone(sharedPreferences.getString(accountUuid + ".ringtone", "content://settings/system/notification_sound"));
        mNotificationSetting.setLed(sharedPreferences.getBoolean(accountUuid + ".led", true));
        // A missing ledColor takes the chip color, whether that was stored or derived above.
        mNotificationSetting.setLedColor(sharedPreferences.getInt(accountUuid + ".ledColor", mChipColor));

        try {
            // Each folder mode falls back to FIRST_CLASS both when its key is missing and when the
            // stored value is not a valid constant name.
            mFolderDisplayMode = Account.FolderMode.valueOf(sharedPreferences.getString(accountUuid + ".folderDisplayMode", Account.FolderMode.FIRST_CLASS.name()));
        } catch (Exception e) {
            mFolderDisplayMode = Account.FolderMode.FIRST_CLASS;
        }

        try {
            mFolderSyncMode = Account.FolderMode.valueOf(sharedPreferences.getString(accountUuid + ".folderSyncMode", Account.FolderMode.FIRST_CLASS.name()));
        } catch (Exception e) {
            mFolderSyncMode = Account.FolderMode.FIRST_CLASS;
        }

        try {
            mFolderPushMode = Account.FolderMode.valueOf(sharedPreferences.getString(accountUuid + ".folderPushMode", Account.FolderMode.FIRST_CLASS.name()));
        } catch (Exception e) {
            mFolderPushMode = Account.FolderMode.FIRST_CLASS;
        }

        try {
            mFolderTargetMode = Account.FolderMode.valueOf(sharedPreferences.getString(accountUuid + ".folderTargetMode", Account.FolderMode.FIRST_CLASS.name()));
        } catch (Exception e) {
            mFolderTargetMode = Account.FolderMode.FIRST_CLASS;
        }


        try {
            // Same catch-and-fallback pattern, with ALL as the fallback.
            searchableFolders = Account.Searchable.valueOf(sharedPreferences.getString(accountUuid + ".searchableFolders", Account.Searchable.ALL.name()));
        } catch (Exception e) {
            searchableFolders = Account.Searchable.ALL;
        }
        mIsSignatureBeforeQuotedText = sharedPreferences.getBoolean(accountUuid + ".signatureBeforeQuotedText", false);
        // Replaces the list object; see loadIdentities for how the numbered keys are scanned.
        identities = loadIdentities(sharedPreferences, account, accountUuid);

        mCryptoApp = sharedPreferences.getString(accountUuid + ".cryptoApp", "apg");
        mCryptoAutoSignature = sharedPreferences.getBoolean(accountUuid + ".cryptoAutoSignature", false);

        // Accounts load as enabled unless the stored flag says otherwise.
        mEnabled = sharedPreferences.getBoolean(accountUuid + ".enabled", true);

        mSupportedExchangeProtocolVersions = sharedPreferences.getString(accountUuid + ".supportedExchangeProtocolVersions", "");
        // Assigned only when the key exists; otherwise the field keeps its current value. A stored
        // value that is not a decimal string makes Double.valueOf throw NumberFormatException out
        // of this method.
        if (sharedPreferences.contains(accountUuid + ".exchangeProtocolVersion")) {
            mExchangeProtocolVersion = Double.valueOf(sharedPreferences.getString(accountUuid + ".exchangeProtocolVersion", ""));
        }
        // The Exchange strings fall back to empty strings rather than null.
        mExchangeCertificateAlias = sharedPreferences.getString(accountUuid + ".exchangeCertificateAlias", "");
        mSyncKey = sharedPreferences.getString(accountUuid + ".syncKey", "");
        mSecurityKey = sharedPreferences.getString(accountUuid + ".securityKey", "");

        mIsServiceUnavailable = sharedPreferences.getBoolean(accountUuid + ".isServiceUnavailable", false);
        // All three service-unavailable fields use keys starting with isServiceUnavailable; the
        // time values fall back to 0.
        mServiceUnavailableTimestamp = sharedPreferences.getLong(accountUuid + ".isServiceUnavailableTimestamp", 0);
        mServiceUnavailableInterval = sharedPreferences.getLong(accountUuid + ".isServiceUnavailableInterval", 0);

        // The stored flag falls back to false; what triggers the recheck below is the key's
        // absence, not its value.
        mIdleCapable = sharedPreferences.getBoolean(accountUuid + ".idleCapable", false);
        // The ternary is the same as !contains(...).
        recheckIdleCapability = sharedPreferences.contains(accountUuid + ".idleCapable") ? false : true;
        // Only an ImapStore gets refreshCapabilities; other remote store types are left alone.
        if (recheckIdleCapability) {
            try {
                MessageStore remoteStore = account.getRemoteStore();
                if (remoteStore instanceof ImapStore) {
                    ((ImapStore) remoteStore).refreshCapabilities();
                }
            } catch (MessagingException e) {
                // Failures that are not permanent are only printed. After a removal the method
                // still goes on and loads the remaining keys.
                if (e.isPermanentFailure()) {
                    // On a permanent failure the account is removed
                    preferences.removeAccount(account);
                }
                e.printStackTrace();
            }
        }

        // Read last, after any capability refresh or account removal, so it is set even when the
        // account was removed.
        mLocalFolderSize = sharedPreferences.getInt(accountUuid + ".localFolderSize", 2000);
    }

    /**
     * Scans numbered identity keys .email.0, .email.1 and so on, and stops at the first index with
     * no email. A gap therefore hides every later entry: with email.0 and email.2 stored, only
     * identity 0 loads. Name, surname, signature, description and replyTo may each be null. The
     * method locks this instance, although the list it builds is local.
     */
    private synchronized List<Identity> loadIdentities(SharedPreferences prefs, Account account, String accountUuid) {
        List<Identity> newIdentities = new ArrayList<Identity>();
        int ident = 0;
        boolean gotOne = false;
        do {
            // Reset each round, so the loop goes on only while the current index produced an
            // identity.
            gotOne = false;

            NameAndSurname name = new NameAndSurname();
            name.name = prefs.getString(accountUuid + ".name." + ident, null);
            name.surname = prefs.getString(accountUuid + ".surname." + ident, null);
            String email = prefs.getString(accountUuid + ".email." + ident, null);
            boolean signatureUse = prefs.getBoolean(accountUuid + ".signatureUse." + ident, false);
            String signature = prefs.getString(accountUuid + ".signature." + ident, null);
            String description = prefs.getString(accountUuid + ".description." + ident, null);
            String replyto = prefs.getString(accountUuid + ".replyTo." + ident, null);
            // Only the email decides whether an index counts; the other keys at that index are
            // read but discarded when it is null.
            if (email != null) {
                Identity identity = new Identity(account);
                identity.setName(name);
                identity.setEmail(email);
                identity.setSignatureUse(signatureUse);
                identity.setSignature(signature);
                identity.setDescription(description);
                identity.setReplyTo(replyto);
                newIdentities.add(identity);
                gotOne = true;
            }
            // Advances even after a miss, but the loop condition then ends the scan.
            ident++;
        } while (gotOne);

        // Fall back to the single, unnumbered identity keys
        if (newIdentities.isEmpty()) {
            // This branch adds exactly one identity even when every unnumbered key is missing, so
            // the returned list is never empty.
            NameAndSurname name = new NameAndSurname();
            name.name = prefs.getString(accountUuid + ".name", null);
            name.surname = prefs.getString(accountUuid + ".surname", null);
            String email = prefs.getString(accountUuid + ".email", null);
            // signatureUse falls back to true here, while numbered identities fall back to false.
            boolean signatureUse = prefs.getBoolean(accountUuid + ".signatureUse", true);
            String signature = prefs.getString(accountUuid + ".signature", null);

            Identity identity = new Identity(account);
            identity.setName(name);
            identity.setEmail(email);
            identity.setSignatureUse(signatureUse);
            identity.setSignature(signature);
            // The description is copied from the email, and replyTo is left unset.
            identity.setDescription(email);
            newIdentities.add(identity);
        }

        return newIdentities;
    }

    /**
     * Decrypts store URI bytes with PasswordBasedCipher. Any RuntimeException leads to the
     * empty-string return. K9's crypto error flag is set only when that exception's cause is one
     * of the two Bouncy Castle crypto exception types; other RuntimeExceptions are swallowed
     * without setting it.
     */
    private String decrypt(byte[] bytes) {
        if (bytes != null) {
            try {
                byte[] decrypted = PasswordBasedCipher.decrypt(bytes, "STORE_URI_ENCRYPTION_KEY_PLACEHOLDER");
                // new String(byte[]) decodes with the platform default charset.
                return new String(decrypted);
            } catch(RuntimeException e) {
                // Only the direct cause is checked, not the exception itself or deeper causes.
                if(e.getCause() instanceof CryptoException || e.getCause() instanceof RuntimeCryptoException) {
                    // Set the crypto error flag in K9
                    K9.setCryptoError(true);
                }
            }
        }
        // Empty string when there is nothing to decrypt or decryption failed
        return "";
    }

    public boolean isSettingsChecked() {
        return mSettingsChecked;
    }

    public void setSettingsChecked(boolean settingsChecked) {
        this.mSettingsChecked = settingsChecked;
    }

    public boolean isAccountImported() {
        return mAccountImported;
    }

    public void setAccountImported(boolean accountImported) {
        this.mAccountImported = accountImported;
    }

    public boolean isSetup() {
        return mIsSetup;
    }

    public void setSetup(boolean isSetup) {
        this.mIsSetup = isSetup;
    }

    public String getOAuthToken() {
        return mOAuthToken;
    }

    public void setOAuthToken(String token) {
        this.mOAuthToken = token;
    }

    public String getOAuthRefreshToken() {
        return mIsOAuthRefreshToken;
    }

    public void setOAuthRefreshToken(String oauthRefreshToken) {
        this.mIsOAuthRefreshToken = oauthRefreshToken;
    }

    /**
     * Never returns null: a null left by setStoreSyncKeys is replaced with a new empty map, which
     * becomes the field. The field itself is returned, so changes callers make persist here.
     */
    public HashMap<String, String> getStoreSyncKeys() {
        if (mStoreSyncKeys == null) {
            mStoreSyncKeys = new HashMap<>();
        }
        return mStoreSyncKeys;
    }

    /**
     * Accepts null; the getter then substitutes an empty map.
     */
    public void setStoreSyncKeys(HashMap<String, String> storeSyncKeys) {
        this.mStoreSyncKeys = storeSyncKeys;
    }

    /**
     * Same null replacement and live-map return as getStoreSyncKeys.
     */
    public HashMap<String, String> getFolderSyncKeys() {
        if (mFolderSyncKeys == null) {
            mFolderSyncKeys = new HashMap<>();
        }
        return mFolderSyncKeys;
    }

    public void setFolderSyncKeys(HashMap<String, String> folderSyncKeys) {
        this.mFolderSyncKeys = folderSyncKeys;
    }

    /**
     * Same null replacement and live-map return as getStoreSyncKeys.
     */
    public HashMap<String, String> getFolderPushStates() {
        if (mFolderPushStates == null) {
            mFolderPushStates = new HashMap<>();
        }
        return mFolderPushStates;
    }

    public void setFolderPushStates(HashMap<String, String> folderPushStates) {
        this.mFolderPushStates = folderPushStates;
    }
}
