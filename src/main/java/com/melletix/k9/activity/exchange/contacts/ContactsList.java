/*
 * Shows a contacts list screen in which a ContactsFragment for one account fills the layout
 * container, and an account spinner in the action bar switches which account's fragment is shown.
 * onCreateBase reads the account uuid from the launching intent and adds the fragment only when
 * the container is still empty. It then builds the spinner with that uuid preselected. Spinner
 * rows come from buildAccountOptions, and a selection maps back to an account by its position in
 * the preferences' account array. The ignoreNextSelection flag is shared with the spinner listener
 * and lets the first selection event pass without replacing the fragment.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;
import com.melletix.k9.activity.setup.SpinnerOption2;

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.contrib.k9.view.TwoLineSpinnerAdapter;
import pl.meldetro.securemail.R;

public class ContactsList extends K9Activity {

    /**
     * Starts true, so the spinner's first selection callback is skipped and the fragment added in
     * onCreateBase is kept; every later callback replaces the fragment.
     */
    boolean ignoreNextSelection = true;
    
    private Fragment contactsFragment;

	/**
	 * Set only in the branch that creates the fragment; otherwise it stays null and no spinner
	 * entry is preselected.
	 */
	private String accountUuid = null;

	@Override
    public void onCreateBase(Bundle savedInstanceState, boolean fullInstanceSaved) {
        super.onCreateBase(savedInstanceState, fullInstanceSaved);
        setContentView(R.layout.contacts_list);
		Intent i = getIntent();
        contactsFragment = getSupportFragmentManager().findFragmentById(R.id.contacts_list_fragment_container);
        
        // A fragment already in the container, such as one restored by the fragment manager, is
        // kept, so a new one is added only on a first creation that has extras.
        if ((contactsFragment == null) && (i.getExtras() != null)) {
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	// TODO move hardcoded "account_uuid" to constant
        	accountUuid = i.getExtras().getString("account_uuid");
        	contactsFragment = ContactsFragment.newInstance(accountUuid);
        	ft.add(R.id.contacts_list_fragment_container, contactsFragment);
            ft.commit();
        }        

        getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);

        setupAccountSpinner(accountUuid);

    }

	/**
	 * Replaces the action bar title with a custom view holding an account spinner, and preselects
	 * the account whose uuid equals the argument.
	 */
	private void setupAccountSpinner(String accountUuid) {
        ActionBar ab = getSupportActionBar();
    	ab.setDisplayShowCustomEnabled(true);
    	ab.setDisplayShowTitleEnabled(false);
    	RelativeLayout customNav = (RelativeLayout) RelativeLayout.inflate(
                this, R.layout.action_bar_custom, null);
    	
    	final IcsSpinner accountSpinner = (IcsSpinner) customNav.findViewById(R.id.account_spinner);
    	
    	TwoLineSpinnerAdapter spinnerAdapter = new TwoLineSpinnerAdapter(
            this, R.layout.action_bar_message_list_spinner_item_2,
                android.R.id.text1, android.R.id.text2,
                buildAccountOptions());
    	
    	spinnerAdapter.setDropDownViewResource(R.layout.action_bar_message_list_spinner_drop_item_2);
        
        final Account[] accounts = Preferences.getPreferences(getApplicationContext()).getAccounts();
    	// Stays -1 when no account matches, for example when accountUuid is null, because
    	// equals(null) is false; that value is passed to setSelection unchanged.
    	int selectAccountIndex = -1;
        for (int i = 0; i < accounts.length; i++) {
        	Account account = accounts[i];
        	if (account.getUuid().equals(accountUuid)){
        		selectAccountIndex = i;
        		break;
        	}
        }
        
        accountSpinner.setAdapter(spinnerAdapter);
        accountSpinner.setSelection(selectAccountIndex);

        accountSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(IcsAdapterView<?> spinner, View v, int position,
					long id) { 
				if (ignoreNextSelection) {
	        		ignoreNextSelection = false;
	        	} else {
	                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	                // position indexes accounts directly, which relies on buildAccountOptions
	                // adding exactly one option per account in the order getAccounts returns them.
	                ft.replace(R.id.contacts_list_fragment_container, ContactsFragment.newInstance(accounts[position].getUuid()));
	                ft.commit();
	        	}
			}
			
			@Override
		    public void onNothingSelected(IcsAdapterView<?> parent) {
			}
	    });
        ab.setCustomView(customNav);
	}

    private List<SpinnerOption2> buildAccountOptions() {
        Account[] accounts = Preferences.getPreferences(getApplicationContext()).getAccounts();
        List<SpinnerOption2> spinnerOptions = new ArrayList<SpinnerOption2>();

        for (Account account : accounts) {
        	// The first line is the identity name, else the surname, else an empty string; for
        	// example, a null name with surname "Smith" gives "Smith". The second line is the
        	// account email.
        	spinnerOptions.add(new SpinnerOption2(account, new String[]{account.getIdentityName().name != null ? account.getIdentityName().name : account.getIdentityName().surname != null ? account.getIdentityName().surname : "", account.getEmail()}));
        }
        return spinnerOptions;
    }

}
