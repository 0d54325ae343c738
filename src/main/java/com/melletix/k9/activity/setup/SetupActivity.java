/*
 * Runs account setup in one activity that hosts step fragments in a single container and loads a
 * table of known mail providers from an XML resource in the background. Step fragments call back
 * into it to look up providers by mode and domain, and to change step. A step change travels as a
 * message that carries a transaction type. The handler applies it at once while the activity is
 * resumed; otherwise it keeps the latest one and replays it from onPostResume, so fragment
 * transactions are not committed while paused. Account, mode, providers, the chosen provider and
 * any pending transaction are written in onSaveInstanceState and read back in onCreate.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.Account;
import com.melletix.k9.AccountPreferences;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.ImportAccountsSettingsActivity;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;
import pl.meldetro.securemail.profeatures.ProFeature;
import pl.meldetro.securemail.profeatures.ProFeatureManager;
import pl.meldetro.securemail.utils.DialogBuilder;

/**
 * Besides serving as the listener its step fragments call, it receives the callbacks of loader id
 * 1, whose result replaces the providers map.
 */
public class SetupActivity extends AbstractSetupActivity implements LoaderManager.LoaderCallbacks<Map<String, SetupActivity.Provider>> {

    /**
     * Created in onCreate before restoreState can post to it, since restoreState sends its message
     * through this handler.
     */
    private SwapFragmentsHandler swapHandler;

    /**
     * INTERNET on a fresh start; goToStep(0) replaces it, and onCreate restores it from the saved
     * ordinal.
     */
    private SetupMode setupMode;

    /**
     * Account under setup; onBackPressed and onDestroy delete it while isSetup() holds for it.
     */
    private Account account;

    /**
     * Provider chosen by a step through setProvider; it is saved only when non-null.
     */
    private Provider provider;

    /**
     * Keys have the form "<account type>:<domain>", both lower case, as built by readProviders and
     * looked up by getProviders.
     */
    private Map<String, Provider> providers;

    /**
     * Written through setNavigationEnabled, reported by isComplete and kept across recreation.
     */
    private boolean isFromSettings;

    private LoaderManager loaderManager;

    FragmentManager fragmentManager;

    /**
     * Decides whether the handler swaps fragments now or defers. The field gets a new instance in
     * onCreate, onPostResume and onPause, and the handler reads the field on each message, so it
     * always sees the latest value.
     */
    AtomicBoolean resumed;

    /**
     * With more than one existing account and the unlimited-accounts feature unavailable, shows a
     * dialog whose yes button opens license management instead of setup. Otherwise it starts this
     * activity with a BASIC transaction-type extra, which onCreate passes to restoreState to show
     * the basic step. Example: two accounts without the feature give the dialog; one account
     * starts setup.
     */
    public static void launch(final Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        if (preferences.getAccounts().length > 1
                && !ProFeatureManager.getFeatureChecker(context).isFeatureAvailable(ProFeature.UNLIMITED_ACCOUNTS)) {
            DialogBuilder.newBuilder(context)
                    .setTitleTextResource(R.string.account_setup_basics_no_slots_avail_title)
                    .setMessageTextResource(R.string.account_setup_basics_no_slots_avail_message)
                    .setNoButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .setYesButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            MSMLicenseManagementActivity.start(context);
                        }
                    }).create().show();
        } else {
            Intent intent = new Intent(context, SetupActivity.class);
            Bundle extras = new Bundle();
            // Stored as an ordinal and read back with TransactionType.values()[...], so reordering
            // that enum changes which step opens.
            extras.putInt("extra_transaction_type", TransactionType.BASIC.ordinal());
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        fragmentManager = getSupportFragmentManager();
        loaderManager = getSupportLoaderManager();
        // Id 1 must match the id that goToStep passes to restartLoader, or the restart would
        // create a second loader.
        loaderManager.initLoader(1, null, this);
        resumed = new AtomicBoolean(true);
        swapHandler = new SwapFragmentsHandler();
        // Starts as an empty map so getProviders can run before the loader delivers; a restored or
        // loaded map replaces it.
        providers = new HashMap<>();

        Bundle extras = getIntent().getExtras();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("extra_account_preferences")) {
                // Accounts are reloaded before the account is rebuilt from its saved uuid and
                // preferences.
                Preferences.getPreferences(K9.app).loadAccounts();
                String uuid = savedInstanceState.getString("extra_account_uuid");
                AccountPreferences accountPreferences = (AccountPreferences) savedInstanceState.getSerializable("extra_account_preferences");
                account = Preferences.getPreferences(K9.app).restoreAccount(uuid, accountPreferences);
            }
            // A missing key gives ordinal 0, which is INTERNET.
            setupMode = SetupMode.values()[savedInstanceState.getInt("extra_setup_mode", 0)];
            providers = (Map<String, Provider>) savedInstanceState.getSerializable("extra_providers");
            if (savedInstanceState.containsKey("extra_provider")) {
                provider = (Provider) savedInstanceState.getSerializable("extra_provider");
            }
            isFromSettings = savedInstanceState.getBoolean("extra_is_from_settings");
            if (savedInstanceState.containsKey("extra_transaction_type")) {
                // the transaction is replayed in onPostResume
                swapHandler.setTransactionType(TransactionType.values()[savedInstanceState.getInt("extra_transaction_type", 0)]);
            }
        } else {
            // The handler was created a few lines above, so no transaction type is set yet and
            // this branch runs on every fresh start.
            if (swapHandler.getTransactionType() == null) {
                setupMode = SetupMode.INTERNET;
                // The launch extras are posted as a message; a missing transaction type reads as
                // ordinal 0 when the handler swaps.
                restoreState(extras);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = new AtomicBoolean(true);
        // By this point fragment state has been restored, so a step that was deferred while paused
        // is committed now.
        swapHandler.flushPendingTransaction();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that any message handled from here on is parked instead
        // of committing a fragment transaction.
        resumed = new AtomicBoolean(false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While isSetup() holds for the account, leaving setup deletes it and reloads the
        // accounts.
        if (account != null && account.isSetup()) {
            Preferences.getPreferences(K9.app).deleteAccount(account);
            Preferences.getPreferences(K9.app).loadAccounts();
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The account is saved as uuid plus preferences; onCreate restores it only when the
        // preferences key is present.
        if (account != null) {
            outState.putSerializable("extra_account_uuid", account.getUuid());
            outState.putSerializable("extra_account_preferences", account.getPreferences());
        }
        outState.putInt("extra_setup_mode", setupMode.ordinal());
        // loadProviders and onCreate both assign HashMap instances, which this cast relies on.
        outState.putSerializable("extra_providers", (HashMap<String, Provider>)providers);
        if (provider != null) {
            outState.putSerializable("extra_provider", provider);
        }
        outState.putBoolean("extra_is_from_settings", isFromSettings);
        // Only a transaction still parked in the handler is saved; onCreate puts it back and
        // onPostResume replays it.
        if (swapHandler != null && swapHandler.getTransactionType() != null) {
            outState.putInt("extra_transaction_type", swapHandler.getTransactionType().ordinal());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Applies the same cleanup as onBackPressed when the activity is destroyed while the
        // account is still being set up.
        if (account != null && account.isSetup()) {
            Preferences.getPreferences(K9.app).deleteAccount(account);
            Preferences.getPreferences(K9.app).loadAccounts();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 20202 with RESULT_OK is handled; the returned certificate alias is
        // stored, and a null alias is stored as an empty string.
        if (requestCode == 20202 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String alias = extras.getString("certificate");
            account.setExchangeCertificateAlias(alias == null ? "" : alias);
        }
    }

    @Override
    public Loader<Map<String, Provider>> onCreateLoader(int i, Bundle bundle) {
        return new ProvidersAsyncTaskLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Map<String, Provider>> mapLoader, Map<String, Provider> stringSetupProviderMap) {
        loadProviders(mapLoader, stringSetupProviderMap);
    }

    public void loadProviders(Loader<Map<String, Provider>> mapLoader, Map<String, Provider> stringSetupProviderMap) {
        // Copies the result into a new HashMap, so later changes here do not touch the loader's
        // cached map.
        this.providers = new HashMap<>(stringSetupProviderMap);
    }

    @Override
    public void onLoaderReset(Loader<Map<String, Provider>> mapLoader) {
        //nothing
    }

    /**
     * Only the basic intro id does anything: it shows the setup-mode dialog. Other ids are
     * ignored.
     */
    @Override
    public void setStep(final int resId) {
        switch (resId) {
            case R.id.account_setup_basic_intro:
                AccountTypeSetupFragmentDialog dialog = new AccountTypeSetupFragmentDialog();
                dialog.show(fragmentManager, "account_type_dialog");
                break;
        }
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.BASIC;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return isFromSettings;
    }

    @Override
    public void setNavigationEnabled(boolean isEnabled) {
        isFromSettings = isEnabled;
    }

    @Override
    public SetupMode getSetupMode() {
        return setupMode;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Wraps the bundle in a Message rather than swapping directly, so the swap runs on a later
     * pass of the main looper and goes through the resumed check.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        Message message = new Message();
        message.setData(savedInstanceState);
        swapHandler.sendMessage(message);
    }

    /**
     * Builds keys from the lower-cased type name and domain and returns the matches found.
     * Example: INTERNET with "Example.com" looks up "imap:example.com" and "pop3:example.com".
     * EXCHANGE looks up only "eas:example.com", IMPORT returns an empty map, and missing entries
     * are left out.
     */
    @Override
    public Map<AccountType, Provider> getProviders(SetupMode setupMode, final String domain) {
        Map<AccountType, Provider> provs = new HashMap<>();
        switch (setupMode) {
            case INTERNET:
                String imapProviderKey = new StringBuilder(AccountType.IMAP.name().toLowerCase()).append(":").append(domain.toLowerCase()).toString();
                Provider provider = providers.get(imapProviderKey);
                if (provider != null) {
                    provs.put(AccountType.IMAP, provider);
                }
                String pop3ProviderKey = new StringBuilder(AccountType.POP3.name().toLowerCase()).append(":").append(domain.toLowerCase()).toString();
                provider = providers.get(pop3ProviderKey);
                if (provider != null) {
                    provs.put(AccountType.POP3, provider);
                }
                break;
            case EXCHANGE:
                String easProviderKey = new StringBuilder(AccountType.EAS.name().toLowerCase()).append(":").append(domain.toLowerCase()).toString();
                provider = providers.get(easProviderKey);
                if (provider != null) {
                    provs.put(AccountType.EAS, provider);
                }
                break;
        }
        return provs;
    }

    @Override
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * Action 0 switches the setup mode, restarts loader 1 so the provider table loads again, and
     * sends result 1001 to the BASIC fragment. Action 1002 forwards its arguments to that
     * fragment. Other ids do nothing, as does either action when no BASIC fragment is attached.
     */
    @Override
    public void goToStep(final int actionId, final Bundle arguments) {
        SetupFragment fragment;
        switch (actionId) {
            case 0:
                setupMode = SetupMode.values()[arguments.getInt("extra_setup_mode", 0)];
                // The map stays null until onLoadFinished delivers the restarted loader's result.
                providers = null;
                loaderManager.restartLoader(1, null, this);
                fragment = (SetupFragment) fragmentManager.findFragmentByTag(TransactionType.BASIC.name());
                if (fragment != null) {
                    fragment.onSetupResult(1001, null);
                }
                break;
            case 1002:
                 fragment = (SetupFragment) fragmentManager.findFragmentByTag(TransactionType.BASIC.name());
                if (fragment != null) {
                    fragment.onSetupResult(1002, arguments);
                }
                break;
        }
    }

    private class SwapFragmentsHandler extends Handler {

        /**
         * At most one pending transaction is kept; a later deferred message overwrites an earlier
         * one.
         */
        private TransactionType transactionType;

        public TransactionType getTransactionType() {
            return transactionType;
        }

        public void setTransactionType(TransactionType transactionType) {
            this.transactionType = transactionType;
        }

        @Override
        public void handleMessage(Message message) {
            if (resumed.get()) {
                swapFragments(message.getData());
            } else {
                // keep the requested transaction until the activity is resumed
                transactionType = TransactionType.values()[message.getData().getInt("extra_transaction_type")];
            }
        }

        /**
         * Rebuilds a bundle holding only the parked type, swaps, then clears it so the step is
         * replayed once.
         */
        public void flushPendingTransaction() {
            if (transactionType != null) {
                Bundle data = new Bundle();
                data.putInt("extra_transaction_type", transactionType.ordinal());
                swapFragments(data);
                transactionType = null;
            }
        }

        /**
         * BASIC resets the whole back stack to the root step. CHECKING and OAUTH are pushed on
         * top, and INCOMING and OUTGOING return to their existing entry if there is one. Fragments
         * already registered under a tag are reused so their state survives.
         */
        private void swapFragments(Bundle data) {
            TransactionType type = TransactionType.values()[data.getInt("extra_transaction_type", 0)];
            if (fragmentManager.getBackStackEntryCount() != 0) {
                // transient steps are never kept below another step
                boolean isChecking = TransactionType.CHECKING.name()
                        .equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                boolean isOAuth = TransactionType.OAUTH.name()
                        .equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                if (isChecking || isOAuth) {
                    fragmentManager.popBackStackImmediate();
                }
            }
            FragmentTransaction transaction;
            Fragment fragment;
            switch (type) {
                case BASIC:
                    // Pops every entry, then replaces the container without adding to the back
                    // stack, so the basic step is the root.
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.setup_fragment_container, new BasicSetupFragment(), type.name());
                    transaction.commit();
                    Intent intent = getIntent();
                    Bundle extras = intent.getExtras();
                    // A SetupMode extra in the launching intent skips the mode dialog. It is
                    // removed first, so a later BASIC swap shows the dialog again.
                    SetupMode requestedMode = extras != null ? (SetupMode) extras.getSerializable("extra_setup_mode") : null;
                    if (requestedMode != null) {
                        intent.removeExtra("extra_setup_mode");
                        Bundle arguments = new Bundle();
                        arguments.putInt("extra_setup_mode", requestedMode.ordinal());
                        goToStep(0, arguments);
                        break;
                    }
                    setStep(R.id.account_setup_basic_intro);
                    break;
                case CHECKING:
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
                            R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
                    // Reuses a fragment already registered under this tag, keeping its state;
                    // otherwise a new one is made.
                    fragment = fragmentManager.findFragmentByTag(type.name());
                    transaction.replace(R.id.setup_fragment_container,
                            fragment == null ? new CheckingSetupFragment() : fragment, type.name());
                    // The entry is named after the type, which is how the top-of-stack check
                    // recognises and pops it on the next swap.
                    transaction.addToBackStack(type.name());
                    transaction.commit();
                    break;
                case OAUTH:
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
                            R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
                    fragment = fragmentManager.findFragmentByTag(type.name());
                    transaction.replace(R.id.setup_fragment_container,
                            fragment == null ? new OAuthSetupFragment() : fragment, type.name());
                    transaction.addToBackStack(type.name());
                    transaction.commit();
                    break;
                case INCOMING:
                    // Pops back to an earlier INCOMING entry, leaving that entry on top. The entry
                    // is then added only if the top is not already INCOMING, so repeating the step
                    // does not stack duplicates. Example: with stack [INCOMING, OUTGOING],
                    // OUTGOING is popped and INCOMING is replaced without a new entry.
                    popBackStackToEntry(TransactionType.INCOMING);
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
                            R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
                    fragment = fragmentManager.findFragmentByTag(type.name());
                    transaction.replace(R.id.setup_fragment_container,
                            fragment == null ? new IncomingSetupFragment() : fragment, type.name());
                    if (fragmentManager.getBackStackEntryCount() == 0 || !TransactionType.INCOMING.name()
                            .equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                        transaction.addToBackStack(type.name());
                    }
                    transaction.commit();
                    break;
                case OUTGOING:
                    // Same rule as INCOMING, applied to OUTGOING entries.
                    popBackStackToEntry(TransactionType.OUTGOING);
                    transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_enter_transaction, R.anim.slide_exit_transaction,
                            R.anim.slide_enter_pop_transaction, R.anim.slide_exit_pop_transaction);
                    fragment = fragmentManager.findFragmentByTag(type.name());
                    transaction.replace(R.id.setup_fragment_container,
                            fragment == null ? new OutgoingSetupFragment() : fragment, type.name());
                    if (fragmentManager.getBackStackEntryCount() == 0 || !TransactionType.OUTGOING.name()
                            .equals(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName())) {
                        transaction.addToBackStack(type.name());
                    }
                    transaction.commit();
                    break;
                default:
                    // Transaction types without a case here throw instead of leaving the container
                    // unchanged.
                    throw new IllegalStateException();
            }
        }

        // pops back to the first back stack entry named after the given type, if there is one
        private void popBackStackToEntry(TransactionType type) {
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            int entryId = -1;
            // Scans from the bottom, so the oldest matching entry wins.
            for (int i = 0; i < backStackEntryCount; i++) {
                if (type.name().equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                    entryId = fragmentManager.getBackStackEntryAt(i).getId();
                    break;
                }
            }
            // An id of -1 means no entry matched, so nothing is popped. Flag 0 pops only the
            // entries above the match and keeps the match itself.
            if (entryId > -1) {
                fragmentManager.popBackStackImmediate(entryId, 0);
            }
        }
    }

    /**
     * Lists every SetupMode as a radio row; OK either starts the chosen mode through goToStep(0)
     * or, for IMPORT, opens the import-settings activity.
     */
    public static class AccountTypeSetupFragmentDialog extends SherlockDialogFragment
            implements AdapterView.OnItemClickListener {

        SetupListener setupListener;

        SetupModeTypeAdapter adapter;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The hosting activity must implement SetupListener, or this cast throws
            // ClassCastException.
            setupListener = (SetupListener) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance survives configuration changes, and onAttach points setupListener at
            // each new activity.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.account_setup_type_dialog, null);
            listView.setOnItemClickListener(this);
            // The radio selection starts at the activity's current mode.
            adapter = new SetupModeTypeAdapter(getActivity(), setupListener.getSetupMode());
            listView.setAdapter(adapter);
            return DialogBuilder.newBuilder(getActivity())
                    .setTitleTextResource(R.string.setup_type_dialog_title)
                    .setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetupMode mode = SetupMode.values()[adapter.getSelectedMode().ordinal()];
                            if (!mode.equals(SetupMode.IMPORT)) {
                                Bundle arguments = new Bundle();
                                arguments.putInt("extra_setup_mode", mode.ordinal());
                                setupListener.goToStep(0, arguments);
                                dialog.dismiss();
                            } else {
                                // IMPORT starts the import activity without calling dismiss on the
                                // dialog.
                                ImportAccountsSettingsActivity.start(getActivity());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setView(listView).create();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting a row redraws the list so only that mode's radio shows checked.
            adapter.setSelectedMode((SetupMode) adapter.getItem(position));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per SetupMode in declaration order, so position, item id and ordinal are the same
     * number.
     */
    private static class SetupModeTypeAdapter extends BaseAdapter {

        private Context context;

        private SetupMode selectedMode;

        public SetupModeTypeAdapter(Context context, SetupMode selectedMode) {
            this.context = context;
            this.selectedMode = selectedMode;
        }

        @Override
        public int getCount() {
            return SetupMode.values().length;
        }

        @Override
        public Object getItem(int position) {
            return SetupMode.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SetupMode setupModeType = (SetupMode) getItem(position);
            // Inflates a row only when no recycled view is passed in; recycled rows are rebound
            // below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.account_setup_type_dialog_item, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.setup_type_title);
            TextView message = (TextView) convertView.findViewById(R.id.setup_type_message);
            title.setText(setupModeType.toString());
            message.setText(setupModeType.getMessage());
            ((RadioButton) convertView.findViewById(R.id.setup_type_radio)).setChecked(setupModeType.equals(selectedMode));
            return convertView;
        }

        public void setSelectedMode(SetupMode selectedMode) {
            this.selectedMode = selectedMode;
        }

        public SetupMode getSelectedMode() {
            return selectedMode;
        }
    }

    private static class ProvidersAsyncTaskLoader extends AsyncTaskLoader<Map<String, Provider>> {

        private Map<String, Provider> providers;

        public ProvidersAsyncTaskLoader(Context context) {
            super(context);
        }

        @Override
        public Map<String, Provider> loadInBackground() {
            providers = readProviders();
            return providers;
        }

        @Override
        protected void onStartLoading() {
            if (providers != null) {
                deliverResult(providers);
            }
            // A cached result is delivered at once. A load runs only when nothing is cached or a
            // content change was flagged.
            if (takeContentChanged() || providers == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // Dropping the cache makes the next start read the XML again.
            providers = null;
        }

        @Override
        public void deliverResult(Map<String, Provider> data) {
            // Caches the result even while stopped, so the next onStartLoading can deliver it
            // without reloading.
            this.providers = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        // providers are keyed by "<account type>:<domain>", both lower case
        private Map<String, Provider> readProviders() {
            Map<String, Provider> providers = new HashMap<>();
            XmlResourceParser xml = null;
            try {
                xml = K9.app.getResources().getXml(R.xml.providers);
                Provider provider = null;
                // A provider start tag begins a new Provider. Incoming and outgoing tags inside it
                // fill its templates, and its end tag files it under "<type>:<domain>", with a
                // later duplicate key replacing an earlier one. Example: domain "Example.com" with
                // incoming uri "imap+ssl+://host" is stored as "imap:example.com". After an
                // exception, the entries filed so far are still returned.
                while (true) {
                    int next = xml.next();
                    if (next == XmlResourceParser.END_DOCUMENT) {
                        return providers;
                    }
                    if (next == XmlResourceParser.START_TAG && "provider".equals(xml.getName())) {
                        provider = new Provider();
                        provider.id = getXmlAttribute(xml, "id");
                        provider.label = getXmlAttribute(xml, "label");
                        provider.domain = getXmlAttribute(xml, "domain");
                        provider.note = getXmlAttribute(xml, "note");
                        provider.hideCancel = Boolean.parseBoolean(getXmlAttribute(xml, "hideCancel"));
                    } else if (next == XmlResourceParser.START_TAG && "incoming".equals(xml.getName()) && provider != null) {
                        provider.incomingUriTemplate = new URI(getXmlAttribute(xml, "uri"));
                        provider.incomingUsernameTemplate = getXmlAttribute(xml, "username");
                    } else if (next == XmlResourceParser.START_TAG && "outgoing".equals(xml.getName()) && provider != null) {
                        provider.outgoingUriTemplate = new URI(getXmlAttribute(xml, "uri"));
                        provider.outgoingUsernameTemplate = getXmlAttribute(xml, "username");
                    } else if (next == XmlResourceParser.END_TAG && "provider".equals(xml.getName()) && provider != null) {
                        if (provider.getType() != null) {
                            providers.put(new StringBuilder(provider.getType().name().toLowerCase()).append(":")
                                    .append(provider.domain.toLowerCase()).toString(), provider);
                        }
                        provider = null;
                    }
                }
            } catch (Exception e) {
                MLog.warn(MLog.getTag(this), "Error while trying to load providers settings.");
                e.printStackTrace();
            } finally {
                if (xml != null) {
                    xml.close();
                }
            }
            return providers;
        }

        // attributes may be given either as string resources or as plain values
        private String getXmlAttribute(XmlResourceParser parser, String name) {
            // Returns 0 when the attribute is not a resource reference; the raw value is then
            // used, which is null when the attribute is absent, so a missing hideCancel parses as
            // false.
            int resId = parser.getAttributeResourceValue(null, name, 0);
            return resId == 0 ? parser.getAttributeValue(null, name) : K9.app.getString(resId);
        }
    }

    /**
     * Serializable so it can go into saved instance state and the saved providers map.
     */
    public static class Provider implements Serializable, Cloneable {

        private static final long serialVersionUID = 8511656164616538989L;

        public String id;

        public String label;

        public String domain;

        /**
         * Its scheme decides the provider's account type through getType.
         */
        public URI incomingUriTemplate;

        public String incomingUsernameTemplate;

        public URI outgoingUriTemplate;

        public String outgoingUsernameTemplate;

        public String note;

        public boolean hideCancel;

        /**
         * Not set by readProviders; the copy constructor carries it over.
         */
        public boolean isGuessed;

        public Provider() {
        }

        /**
         * Copies each field by reference; the URI fields can be shared because java.net.URI is
         * immutable.
         */
        public Provider(Provider provider) {
            id = provider.id;
            label = provider.label;
            domain = provider.domain;
            incomingUriTemplate = provider.incomingUriTemplate;
            incomingUsernameTemplate = provider.incomingUsernameTemplate;
            outgoingUriTemplate = provider.outgoingUriTemplate;
            outgoingUsernameTemplate = provider.outgoingUsernameTemplate;
            note = provider.note;
            hideCancel = provider.hideCancel;
            isGuessed = provider.isGuessed;
        }

        @Override
        protected Provider clone() {
            return new Provider(this);
        }

        // the account type is the first part of the incoming URI scheme, e.g. "imap+ssl+"
        public AccountType getType() {
            // Example: scheme "pop3+ssl+" splits to "pop3", which maps to POP3. A scheme that
            // matches no constant makes valueOf throw IllegalArgumentException, and a null
            // template throws NullPointerException.
            return AccountType.valueOf(incomingUriTemplate.getScheme().split("\\+")[0]
                    .toUpperCase(Locale.ENGLISH).trim());
        }
    }

    /**
     * The lower-cased constant name forms both the provider keys and the URI schemes, while
     * toString gives the display name.
     */
    public enum AccountType {
        IMAP("IMAP"),
        EAS("Microsoft Exchange ActiveSync"),
        POP3("POP3");

        private final String displayName;

        AccountType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Example: IMAP with "mail.example.com:993" gives "imap+ssl+://mail.example.com:993". A
         * syntax error is rethrown unchecked.
         */
        public URI createIncomingURI(String hostPart) {
            try {
                return new URI(name().toLowerCase(Locale.ENGLISH) + "+ssl+://" + hostPart);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Always builds an smtp scheme, whatever the constant. On a syntax error it logs and
         * returns null.
         */
        public URI createOutgoingURI(String hostPart) {
            URI uri;
            try {
                uri = new URI("smtp+ssl+://" + hostPart);
            } catch (URISyntaxException e) {
                MLog.error(MLog.getTag(this), "Failed to set smtp template: " + hostPart, e);
                uri = null;
            }
            return uri;
        }
    }

    /**
     * Declaration order matters: ordinals are saved and passed in bundles, the dialog lists the
     * modes in this order, and ordinal 0, INTERNET, is the default when a key is missing.
     */
    public enum SetupMode {
        INTERNET(R.string.setup_type_internet_title, R.string.setup_type_internet_message),
        EXCHANGE(R.string.setup_type_exchange_title, R.string.setup_type_exchange_message),
        IMPORT(R.string.setup_type_import_title, R.string.setup_type_import_message);

        private int mDisplayNameId;

        private int mMessageId;

        SetupMode(int mDisplayNameId, int mMessageId) {
            this.mDisplayNameId = mDisplayNameId;
            this.mMessageId = mMessageId;
        }

        /**
         * The string is resolved on every call, so it follows the app's current locale.
         */
        public String getMessage() {
            return K9.app.getString(mMessageId);
        }

        @Override
        public String toString() {
            return K9.app.getString(mDisplayNameId);
        }
    }
}
