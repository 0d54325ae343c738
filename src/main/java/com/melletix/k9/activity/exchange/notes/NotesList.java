package com.melletix.k9.activity.exchange.notes;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.setup.SpinnerOption2;

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.contrib.k9.view.TwoLineSpinnerAdapter;
import pl.meldetro.securemail.R;

/**
 * Notes screen for one account, with an action bar spinner that switches the shown account by
 * replacing the notes fragment.
 */
public class NotesList extends K9Activity {
    
    private Fragment currentFragment;

    /**
     * Starts true so NotesList$1 ignores the first selection event, which comes from the spinner
     * setup rather than the user.
     */
    boolean skipNextSelection = true;
    private String accountUuid = null;

    @Override   
    public void onCreateBase(Bundle savedInstanceState, boolean createActivity) {
        super.onCreateBase(savedInstanceState, createActivity);
        setContentView(R.layout.contacts_list);
        Intent i = getIntent();
        // After recreation the fragment manager restores the old fragment, so a new one is added
        // only when the container is empty.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.contacts_list_fragment_container);
        if (currentFragment == null) {
            // Without extras no fragment is added and accountUuid stays null.
            if (i.getExtras() != null) {
                FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
                // there was an account set
                accountUuid = i.getExtras().getString("account_uuid");
                currentFragment = NotesFragment.newInstance(accountUuid);
                // set up the fragment
                fs.add(R.id.contacts_list_fragment_container, currentFragment);
                fs.commit();
            }
        } else {
            // On recreation the restored fragment shows the account last chosen.
            accountUuid = (String) currentFragment.getArguments().getSerializable("account_uuid");
        }   
        // flags to enable spinner in the actionbar
        getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        setupAccountSpinner(accountUuid);
    }
    
    /**
     * Setup custom spinner in the actionbar to have accounts
     * 
     * @param forWhatUuid uuid of the account to preselect
     */
    private void setupAccountSpinner(String forWhatUuid) {
        ActionBar bar = this.getSupportActionBar();
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        // get a view
        RelativeLayout viewChanger = (RelativeLayout) RelativeLayout.inflate(this, R.layout.action_bar_custom, null);

        IcsSpinner accountChangerSpinner = (IcsSpinner)viewChanger.findViewById(R.id.account_spinner);
        TwoLineSpinnerAdapter adapter = new TwoLineSpinnerAdapter(this, 
                R.layout.action_bar_message_list_spinner_item_2, android.R.id.text1, android.R.id.text2, buildAccountOptions());
        // set up drop down view
        adapter.setDropDownViewResource(R.layout.action_bar_message_list_spinner_drop_item_2);
        // Find which account to set as active
        int accountIter = 0;
        // The index found here becomes a spinner position, so it relies on buildAccountOptions
        // listing getAccounts() in the same order.
        Account[] accounts = Preferences.getPreferences(getApplicationContext()).getAccounts();
        for (accountIter = 0; accountIter < accounts.length; accountIter++) {
            if (accounts[accountIter].getUuid().equals(forWhatUuid)) {
                break;
            }
        }
        // A loop without a match ends with accountIter == accounts.length. A null forWhatUuid
        // never matches, because equals(null) is false.
        if (accountIter >= accounts.length) {
            // set to invalid id when the account was not found
            accountIter = -1;
        }
        // set the adapter
        accountChangerSpinner.setAdapter(adapter);
        accountChangerSpinner.setSelection(accountIter);

        // Listener to handle account options
        accountChangerSpinner.setOnItemSelectedListener(new NotesList$1(this, accounts));
        // set custom view to action bar
        bar.setCustomView(viewChanger);
    }
    
    /**
     * Builds account options for the drop-down.
     * @return one option per account
     */
    private List<SpinnerOption2> buildAccountOptions() {
        List<SpinnerOption2> options = new ArrayList<SpinnerOption2>();
        Account[] accounts = Preferences.getPreferences(getApplicationContext()).getAccounts();
        for (Account acc : accounts) {
            // TwoLineSpinnerAdapter shows the display name on the first line and the email address
            // on the second.
            options.add(new SpinnerOption2(acc, new String[] {
                    (acc.getIdentityName().name != null ? acc.getIdentityName().name : 
                        (acc.getIdentityName().surname != null ? " " + acc.getIdentityName().surname : "")),
                    acc.getEmail() }));
        }
        
        return options;
    }
}
