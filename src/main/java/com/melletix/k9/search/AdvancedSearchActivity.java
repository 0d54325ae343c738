/*
 * Lets the user build an advanced search over chosen accounts and folders, then hands it to the
 * message list. A single LocalSearch is the shared state. It comes from saved state, from the
 * launching intent or from a default over the default account. The account and folder pickers edit
 * it, and their confirm callbacks refresh the text views. The search menu item writes the built
 * conditions into it before starting MessageListActivity. Folder names for the single searched
 * account are fetched off the main thread by DownloadFolderListTask and kept in a static map that
 * onDestroy drops.
 */
package com.melletix.k9.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.ProgressDialog;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

public class AdvancedSearchActivity extends MESherlockFragmentActivity implements DialogInterface.OnClickListener {
    
    /**
     * A null search is simply not put in the intent, so initLocalSearch then falls back to a
     * default search over the default account.
     */
    public static void start(Context context, LocalSearch search) {
        Intent i = new Intent();
        i.setClass(context, AdvancedSearchActivity.class);
        if (search != null) {
            i.putExtra("MSEARCH", search);
        }
        context.startActivity(i);
    }
    
    LayoutInflater layoutInflater;
    
    /**
     * The search being edited; every picker, listener and the menu action read and write this one
     * object, and onSaveInstanceState persists it.
     */
    LocalSearch localSearch;
    
    private SearchConditionsHelper conditionsHelper;
    
    /**
     * Downloaded folder names, keyed by account, kept while this activity lives.
     */
    static Map<String, ArrayList<String>> folderCache;
    
    /**
     * Left empty, so the superclass restore is not run here; localSearch is instead restored in
     * onCreate by initLocalSearch from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created on first use and wrapped as synchronized because DownloadFolderListTask reads
        // and writes it from its background thread, while onDestroy clears it on the main thread.
        if (folderCache == null) {
            folderCache = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
        }
        super.onCreate(savedInstanceState);
        
        // reattach the confirm listener to a folder picker that survived recreation
        attachFolderPickerListener();
        
        getSupportActionBar().setTitle(R.string.advanced_search_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // localSearch must be set before logSearchQuery runs and before any view below reads it.
        localSearch = initLocalSearch(savedInstanceState);
        logSearchQuery();
        
        layoutInflater = LayoutInflater.from(this);
        
        setContentView(R.layout.advanced_search);
        
        TextView accountsList = (TextView) findViewById(R.id.advanced_search_accounts_list);
        accountsList.setText(getAccountsText());
        
        ImageButton accountsPickerButton = (ImageButton) findViewById(R.id.advanced_search_accounts_picker_button);
        accountsPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountPicker();
            }
        });
        
        TextView foldersList = (TextView) findViewById(R.id.advanced_search_folders_list);
        foldersList.setText(getFoldersText());
        
        ImageButton foldersPickerButton = (ImageButton) findViewById(R.id.advanced_search_folders_picker_button);
        // Each tap starts a new DownloadFolderListTask; a repeat tap for the same account is
        // served from folderCache once an earlier fetch returned at least one folder.
        foldersPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fetch the folder list of the only account that is being searched
                String accountUuid = localSearch.getAccounts()[0];
                
                // Put up progress dialog and kick off loading of folders
                new DownloadFolderListTask().execute(Preferences.getPreferences(AdvancedSearchActivity.this).getAccount(accountUuid));
            }
        });
        
        CheckBox remoteCheckBox = (CheckBox) findViewById(R.id.advanced_search_remote_checkbox);
        remoteCheckBox.setChecked(localSearch.getLocalOnly());
        remoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps localSearch in step while the box is toggled; the search action reads the
                // checkbox again before starting.
                localSearch.setLocalOnly(isChecked);
            }
        });
        
        // The folders row is shown only for one real account: two accounts, or the single uuid
        // "unified_inbox", hide it, while one ordinary account or zero accounts leave it visible.
        final View foldersWrapper = findViewById(R.id.advanced_search_folders_wrapper);
        // show/hide search in folders only for search in one account
        foldersWrapper.setVisibility((localSearch.getAccounts().length > 1 || (localSearch.getAccounts().length == 1 && localSearch.getAccounts()[0]
                .equals("unified_inbox"))) ? View.GONE : View.VISIBLE);
        
        // The helper renders editable conditions inside the search view and is filled from the
        // conditions already in localSearch.
        conditionsHelper = new SearchConditionsHelper((ViewGroup) findViewById(R.id.advanced_search_view));
        conditionsHelper.setFromSearch(localSearch);
        
    }
    
    /**
     * Looks up a folder picker that the FragmentManager restored under the "folders_picker" tag
     * and gives it a listener bound to this activity instance; it does nothing when no picker is
     * showing.
     */
    private void attachFolderPickerListener() {
        MultipleFolderChoiceDialogFragment foldersPickerFragment = (MultipleFolderChoiceDialogFragment) getSupportFragmentManager().findFragmentByTag("folders_picker");
        if (foldersPickerFragment != null) {
            foldersPickerFragment.setConfirmListener(new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final TextView foldersList = (TextView) findViewById(R.id.advanced_search_folders_list);
                    foldersList.setText(getFoldersText());
                }
            });
        }
    }
    
    /**
     * Joins the email of each searchable account with newlines and skips uuids with no matching
     * account; for example, accounts a@x and b@y give "a@x\nb@y".
     */
    private String getAccountsText() {
        StringBuilder searchAccounts = new StringBuilder();
        String[] accountUuids = localSearch.getSearchableAccountUuids(this);
        for (int i = 0; i < accountUuids.length; i++) {
            String accountUuid = accountUuids[i];
            Account account = Preferences.getPreferences(this).getAccount(accountUuid);
            if (account != null) {
                searchAccounts.append(account.getEmail());
                if (i != accountUuids.length - 1) {
                    searchAccounts.append("\n");
                }
            }
        }
        return searchAccounts.toString();
    }
    
    /**
     * Lists the selected folder names one per line, or shows the localized all-folders label when
     * the folder list is empty.
     */
    final CharSequence getFoldersText() {
        StringBuilder searchFolders = new StringBuilder();
        List<String> folderNames = localSearch.getFolders();
        if (folderNames.size() > 0) {
            for (int i = 0; i < folderNames.size(); i++) {
                searchFolders.append(folderNames.get(i));
                if (i != folderNames.size() - 1) {
                    searchFolders.append("\n");
                }
            }
        } else {
            searchFolders.append(getString(R.string.advanced_search_all_folders));
        }
        return searchFolders.toString();
    }
    
    /**
     * The activity itself is the confirm listener, so accepting an account change runs onClick
     * below, which resets the folders and refreshes the views.
     */
    protected void showAccountPicker() {
        MultipleAccountChoiceDialogFragment accountsPickerFragment = (MultipleAccountChoiceDialogFragment) MultipleAccountChoiceDialogFragment.newInstance(localSearch);
        accountsPickerFragment.setConfirmListener(this);
        accountsPickerFragment.show(getSupportFragmentManager(), "accounts_picker");
    }
    
    protected void showFolderPicker(ArrayList<String> folderList) {
        MultipleFolderChoiceDialogFragment foldersPickerFragment = (MultipleFolderChoiceDialogFragment) MultipleFolderChoiceDialogFragment.newInstance(localSearch, folderList);
        // This listener only refreshes the folder text. attachFolderPickerListener sets an equivalent one after recreation.
        foldersPickerFragment.setConfirmListener(new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final TextView foldersList = (TextView) findViewById(R.id.advanced_search_folders_list);
                foldersList.setText("");
                foldersList.setText(getFoldersText());
            }
        });
        foldersPickerFragment.show(getSupportFragmentManager(), "folders_picker");
    }
    
    /**
     * Logs the IMAP form of the current conditions. Any exception, such as the RuntimeException
     * that ImapQueryBuilder throws for an unhandled field, is logged as a warning, so logging
     * never aborts onCreate or the search action.
     */
    private void logSearchQuery() {
        try {
            StringBuilder queryBuff = new StringBuilder();
            ImapQueryBuilder.appendQuery(localSearch.getConditions(), queryBuff);
            MLog.info(MLog.getTag(getClass()), queryBuff.toString());
        } catch (Exception e) {
            MLog.warn(MLog.getTag(getClass()), "failed to log search query", e);
        }
    }
    
    /**
     * Saved state is checked before the intent, so edits made before a recreation survive it; the
     * default search matches all conditions and covers only the default account.
     */
    private LocalSearch initLocalSearch(Bundle savedInstanceState) {
        LocalSearch tempSearch = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("MSEARCH")) {
            MLog.info(MLog.getTag(getClass()), "starting activity, restoring localsearch");
            tempSearch = (LocalSearch) savedInstanceState.get("MSEARCH");
        } else if (getIntent().hasExtra("MSEARCH")) {
            MLog.info(MLog.getTag(getClass()), "starting activity, localsearch in intent");
            tempSearch = (LocalSearch) getIntent().getExtras().get("MSEARCH");
        } else {
            tempSearch = new LocalSearch();
            tempSearch.setMatchAll(true);
            tempSearch.addAccount(Preferences.getPreferences(this).getDefaultAccount().getUuid());
            MLog.debug(MLog.getTag(getClass()), "starting activity, no localsearch");
        }
        return tempSearch;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "MSEARCH" key that initLocalSearch reads first.
        outState.putParcelable("MSEARCH", localSearch);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.advanced_search, menu);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_advanced_search_search:
                // A search needs at least one condition and no field errors; both early returns
                // consume the click and keep the user on this screen.
                if (!conditionsHelper.hasConditions()) {
                    Toast.makeText(
                        this,
                        R.string.advanced_search_at_least_one_condition,
                        Toast.LENGTH_LONG).show();
                    return true;
                } else if (conditionsHelper.hasErrors()) {
                    return true;
                }
                
                try {
                    logSearchQuery();
                    localSearch.setMatchAll(true);
                    localSearch.setSenderFilter(getString(R.string.advanced_search_activity_title));
                    ConditionsTreeNode rootNode = conditionsHelper.buildConditions();
                    // When the helper builds no tree, a SUBJECT CONTAINS "" condition is used as
                    // the root, so the search always carries a condition tree.
                    if (rootNode == null) {
                        rootNode = new ConditionsTreeNode(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.SUBJECT,
                                SearchSpecification.Attribute.CONTAINS, ""));
                    }
                    localSearch.setConditions(rootNode);
                    
                    final CheckBox remoteCheckBox = (CheckBox) findViewById(R.id.advanced_search_remote_checkbox);
                    // Read from the checkbox again so the saved flag matches what is shown,
                    // whatever the listener stored.
                    localSearch.setLocalOnly(remoteCheckBox.isChecked());
                    
                    MessageListActivity.startSearch(this, localSearch);
                } catch (Exception e) {
                    MLog.error("AdvancedSearch", "Creating conditions has failed", e);
                    return true;
                }
                break;
            case android.R.id.home:
                // Up navigation just closes this screen and returns to the previous one.
                finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }
    
    @Override
    protected void onDestroy() {
        // Clearing and nulling the static map makes the next instance start with a fresh one, so
        // folders are fetched again; a task that read the field before this may still write into
        // the old map.
        if (folderCache != null) {
            folderCache.clear();
            folderCache = null;
        }
        super.onDestroy();
    }
    
    // Confirm dialog listener - dialog contents changed
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The account choice changed, so the folder selection is reset. With exactly one
        // resolvable account, its inbox becomes the only folder; otherwise the list stays empty
        // and shows the all-folders label.
        localSearch.clearFolders();
        Account singleAccount = localSearch.getAccounts().length == 1 ? Preferences.getPreferences(this).getAccount(localSearch.getAccounts()[0]) : null;
        if (singleAccount != null) {
            localSearch.addFolder(singleAccount.getInboxFolderName());
        }
        
        TextView accountsList = (TextView) findViewById(R.id.advanced_search_accounts_list);
        accountsList.setText(getAccountsText());
        
        TextView foldersList = (TextView) findViewById(R.id.advanced_search_folders_list);
        foldersList.setText(getFoldersText());
        
        // show/hide search in folders only for search in one account
        findViewById(R.id.advanced_search_folders_wrapper).setVisibility((localSearch.getAccounts().length > 1 || (localSearch.getAccounts().length == 1 && localSearch.getAccounts()[0]
                .equals("unified_inbox"))) ? View.GONE : View.VISIBLE);
        
        // The set of accounts may have changed, so the server checkbox is re-evaluated here.
        updateRemoteCheckboxVisibility();
    }
    
    /**
     * Update the visibility of the "search server" checkbox dependent on the accounts to be searched.
     */
    private void updateRemoteCheckboxVisibility() {
        // The checkbox is shown when at least one searchable account supports IMAP; for example, a
        // selection of only non-IMAP accounts hides it.
        boolean haveImapAccount = false;
        for (String accountUuid : localSearch.getSearchableAccountUuids(this)) {
            Account account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
            
            if (account.supportsImap()) {
                haveImapAccount = true;
            }
        }
        // If there is no remote account in the selection, hide the remote search checkbox
        final CheckBox remoteCheckBox = (CheckBox) findViewById(R.id.advanced_search_remote_checkbox);
        if (!haveImapAccount) {
            remoteCheckBox.setVisibility(View.GONE);
        } else {
            remoteCheckBox.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * onPreExecute shows a progress dialog on the main thread, loadFolderNames runs in the
     * background, and onPostExecute dismisses the dialog and opens the picker; only the first
     * account passed is used.
     */
    class DownloadFolderListTask extends AsyncTask<Account, Void, ArrayList<String>> {
        ProgressDialog progressDialog;
        
        @Override
        protected ArrayList<String> doInBackground(Account... params) {
            return loadFolderNames(params);
        }
        
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            onFolderListLoaded(result);
        }
        
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(
                AdvancedSearchActivity.this,
                getString(R.string.advanced_search_downloading_folder_list_title),
                getString(R.string.advanced_search_downloading_folder_list_message));
        }
        
        /**
         * Returns the cached list for the account's uuid, which is the same instance held in the
         * map, or fetches the personal namespaces from the remote store. A MessagingException is
         * printed and yields an empty list. Empty results are not cached, so a later tap asks the
         * server again.
         */
        protected ArrayList<String> loadFolderNames(Account... accounts) {
            ArrayList<String> folderNames = new ArrayList<>();
            
            Account account = accounts[0];
            
            try {
                // The field is read once into a local, so onDestroy nulling it between the check
                // and the use cannot cause a null dereference here.
                Map<String, ArrayList<String>> cache = folderCache;
                ArrayList<String> cached = cache != null ? cache.get(account.getUuid()) : null;
                if (cached != null) {
                    // use the cached list
                    folderNames = cached;
                } else {
                    List<? extends Folder> folders = account.getRemoteStore().getPersonalNamespaces(true);
                    
                    for (Folder folder : folders) {
                        folderNames.add(folder.getName());
                    }
                    
                    // update cache, do not cache empty lists
                    if (folderNames.size() > 0 && cache != null) {
                        cache.put(account.getUuid(), folderNames);
                    }
                }
                
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            
            return folderNames;
        }
        
        /**
         * Dismisses the dialog only while it is still showing, then opens the picker even for an
         * empty list.
         */
        protected void onFolderListLoaded(ArrayList<String> folderList) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            showFolderPicker(folderList);
        }
    }
}
