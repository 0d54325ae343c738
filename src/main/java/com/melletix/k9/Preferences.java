package com.melletix.k9;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.search.SearchAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The accounts and the global settings. Account settings are stored in the PREFERENCES table of
 * their own database through {@link AccountsPreferencesDbManager}; global settings in shared
 * preferences.
 */
public class Preferences {

    private static Preferences preferences;

    private final Context mContext;
    private final SharedPreferences mStorage;
    private final LockableDatabase mDatabase;
    private Map<String, Account> accounts = null;
    private final Set<String> removedUuids = new HashSet<String>();
    private Account checkedAccount;

    /** The preferences of the running application. */
    public static synchronized Preferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (preferences == null || preferences.mContext != appContext) {
            preferences = new Preferences(appContext);
        }
        return preferences;
    }

    public static Preferences getInstance(Context context) {
        return getPreferences(context);
    }

    private Preferences(Context context) {
        mContext = context;
        mStorage = context.getSharedPreferences(K9.PREFERENCES_NAME, Context.MODE_PRIVATE);
        mDatabase = new LockableDatabase(context, "preferences", new LockableDatabase.SchemaDefinition() {
            @Override
            public void upgradeDatabase(SQLiteDatabase db) {
                if (db.getVersion() < 1) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS PREFERENCES (id INTEGER PRIMARY KEY, uid TEXT, preferences BLOB)");
                    db.setVersion(1);
                }
            }
        });
    }

    /** The database holding the accounts' settings. */
    LockableDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Reads the stored accounts: those in the database, then those kept only in the shared
     * preferences under "accountUuids", which are moved into the database.
     */
    public synchronized void loadAccounts() {
        Map<String, Account> loaded = new LinkedHashMap<String, Account>();
        List<String> uuids = new ArrayList<String>();
        try {
            uuids.addAll(AccountsPreferencesDbManager.getAccountUuids(mDatabase));
        } catch (UnavailableStorageException e) {
            MLog.warn(MLog.getTag(this), "Stored accounts not readable", e);
        }
        List<String> legacy = new ArrayList<String>();
        String accountUuids = mStorage.getString("accountUuids", null);
        if (accountUuids != null && accountUuids.length() > 0) {
            for (String uuid : accountUuids.split(",")) {
                if (!uuids.contains(uuid)) {
                    uuids.add(uuid);
                    legacy.add(uuid);
                }
            }
        }
        accounts = loaded;
        removedUuids.clear();
        for (String uuid : uuids) {
            Account account = new Account(this, uuid);
            if (removedUuids.contains(uuid)) {
                // removed while its settings were read
                continue;
            }
            loaded.put(uuid, account);
            if (legacy.contains(uuid)) {
                account.savePreferences(this);
            }
        }
        if (!legacy.isEmpty()) {
            mStorage.edit().remove("accountUuids").commit();
        }
    }

    private synchronized Map<String, Account> getAccountMap() {
        if (accounts == null) {
            loadAccounts();
        }
        return accounts;
    }

    /** All accounts, in the order they were stored. */
    public synchronized Account[] getAccounts() {
        return getAccountMap().values().toArray(new Account[0]);
    }

    public List<Account> getAccountList() {
        List<Account> list = new ArrayList<Account>();
        for (Account account : getAccounts()) {
            list.add(account);
        }
        return list;
    }

    /** The accounts whose storage is mounted. */
    public Account[] getAvailableAccounts() {
        List<Account> available = new ArrayList<Account>();
        for (Account account : getAccounts()) {
            if (account.isStorageAvailable(mContext)) {
                available.add(account);
            }
        }
        return available.toArray(new Account[0]);
    }

    public synchronized Account getAccount(String uuid) {
        return getAccountMap().get(uuid);
    }

    public Account getAccountByUuid(String uuid) {
        return getAccount(uuid);
    }

    public Account getFirstAccount() {
        Account[] all = getAccounts();
        return all.length > 0 ? all[0] : null;
    }

    /** The first account with this address (case ignored), or null. */
    public Account findAccountByEmail(String email) {
        for (Account account : getAccounts()) {
            if (account.getEmail() != null && account.getEmail().equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** Makes a new account with the defaults and keeps it among the accounts; it is stored on save. */
    public synchronized Account newAccount(String emailAddress) {
        Account account = new Account(mContext, emailAddress);
        getAccountMap().put(account.getUuid(), account);
        return account;
    }

    /** Puts an account back among the accounts with settings kept elsewhere. */
    public synchronized Account restoreAccount(String uuid, AccountPreferences accountPreferences) {
        Account account = new Account(uuid, accountPreferences);
        getAccountMap().put(uuid, account);
        return account;
    }

    /**
     * Keeps the account among the accounts, in place of one with the same uuid. The set-up and
     * settings screens put here the account their server check (CheckingSetupIntentService) checks.
     */
    public synchronized void setAccount(Account account) {
        getAccountMap().put(account.getUuid(), account);
        checkedAccount = account;
    }

    /** The account last put here through setAccount or saveAccount. */
    public synchronized Account getCheckedAccount() {
        return checkedAccount;
    }

    public synchronized void saveAccount(Account account) {
        setAccount(account);
        account.savePreferences(this);
    }

    public synchronized void deleteAccount(Account account) {
        if (accounts != null) {
            accounts.remove(account.getUuid());
        }
        removedUuids.add(account.getUuid());
        account.delete(this);
        if (account.getUuid().equals(mStorage.getString("defaultAccountUuid", null))) {
            mStorage.edit().remove("defaultAccountUuid").commit();
        }
    }

    public void removeAccount(Account account) {
        deleteAccount(account);
    }

    /** The default account; the first one when none is set or the set one is gone; null with no account. */
    public synchronized Account getDefaultAccount() {
        Account account = getAccount(mStorage.getString("defaultAccountUuid", null));
        if (account == null) {
            account = getFirstAccount();
            if (account != null) {
                setDefaultAccount(account);
            }
        }
        return account;
    }

    public Account getMainAccount() {
        return getDefaultAccount();
    }

    /** The account the program opens at start. */
    public BaseAccount getStartAccount() {
        return getDefaultAccount();
    }

    public void setDefaultAccount(Account account) {
        mStorage.edit().putString("defaultAccountUuid", account.getUuid()).commit();
    }

    public SearchAccount getAllMessagesAccount() {
        return SearchAccount.createAllMessagesAccount(mContext);
    }

    public SearchAccount getUnifiedInboxAccount() {
        return SearchAccount.createUnifiedInbox(mContext);
    }

    /** Writes every account's settings. */
    public synchronized void save() {
        for (Account account : getAccounts()) {
            account.savePreferences(this);
        }
    }

    public void commit() {
        save();
    }

    /**
     * True for the install that holds the key store service; this program holds it itself (see
     * SecurePhoneService), so it always is.
     */
    public boolean isPrimary() {
        return true;
    }

    /** Put before the subject of a flagged message in the list. */
    public String getFlaggedSymbol() {
        return mStorage.getString("flaggedSymbol", "\u2605");
    }

    /** Put before the subject of an answered message in the list. */
    public String getAnsweredSymbol() {
        return mStorage.getString("answeredSymbol", "\u21a9");
    }

    public SharedPreferences getSharedPreferences() {
        return mStorage;
    }

    public SharedPreferences getStorage() {
        return getSharedPreferences();
    }
}
