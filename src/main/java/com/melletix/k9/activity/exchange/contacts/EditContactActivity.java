/*
 * Edits or displays one stored contact across four tabbed forms and writes changes back to the
 * account's local database. Callers launch it through start or startReadOnly, which pass the
 * account uuid, the read-only flag and the contact id as extras. onCreate resolves these values,
 * loads or creates the contact, and wires the tabs adapter to the action bar and the ViewPager.
 * The save menu item copies every created tab form into the contact, stores it and queues an add
 * or an edit with the account's contacts controller. Back compares the stored contact with the
 * edited one by their serialized bytes and asks before discarding any difference.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.Arrays;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

public class EditContactActivity extends MESherlockFragmentActivity {

    /**
     * The tabs adapter reads this field, so it must be assigned before setupTabs runs.
     */
    protected ActionBar actionBar;
    /**
     * Package-private so the tabs adapter can move the pager when a tab is tapped.
     */
    ViewPager viewPager;
    protected EditContactActivity$TabsAdapter tabsAdapter;

    private Contact contact;
    private Account account;
    private boolean readOnly;

    /**
     * Opens the editor on an existing contact; the calling fragment receives the result under
     * request code 10001.
     */
    public static void start(Fragment callingFragment, String accountUuid, Contact contact) {
        launch(callingFragment, accountUuid, contact, false);
    }

    /**
     * Opens the editor on a new, empty contact, because no contact id extra is sent.
     */
    public static void start(Fragment callingFragment, String accountUuid) {
        launch(callingFragment, accountUuid, null, false);
    }

    public static void startReadOnly(Fragment callingFragment, String accountUuid, Contact contact) {
        launch(callingFragment, accountUuid, contact, true);
    }

    /**
     * Only the contact id travels in the intent; onCreate reloads the contact itself from the
     * database.
     */
    private static void launch(Fragment callingFragment, String accountUuid, Contact contact, boolean readOnly) {
        Intent intent = new Intent(callingFragment.getActivity(), EditContactActivity.class);
        intent.putExtra("account", accountUuid);
        intent.putExtra("readonly", readOnly);
        if (contact != null) {
            intent.putExtra("contact", contact.getContactId());
        }
        callingFragment.startActivityForResult(intent, 10001);
    }

    public EditContactActivity() throws UnavailableStorageException, MessagingException {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        String accountUuid = intent.getStringExtra("account");
        // Intent extras take priority, and saved state is read only for values the intent lacks.
        if ((savedInstanceState != null) && (accountUuid == null)) {
            accountUuid = savedInstanceState.getString("account");
        }
        readOnly = intent.getBooleanExtra("readonly", false);
        // A true flag from the intent cannot be turned off by saved state; only a false one is
        // checked again.
        if (!readOnly && (savedInstanceState != null)) {
            readOnly = savedInstanceState.getBoolean("readonly", false);
        }

        account = Preferences.getPreferences(this).getAccount(accountUuid);

        if (account == null) {
            // Use default account if one was not specified.
            account = Preferences.getPreferences(this).getDefaultAccount();
        }

        // -1 marks a new contact, both here and in saveContact.
        long contactId = intent.getLongExtra("contact", -1);

        if ((savedInstanceState != null)
                && (contactId == -1)) {
            contactId = savedInstanceState.getLong("contact", -1);
        }

        if (contactId != -1) {
            // Existing contact.

            try {
                // Load errors are only printed, which leaves contact null so that the check below
                // closes the screen.
                contact = ContactsDbManager.loadContact(account.getLocalStore().getDatabase(), contactId);
            } catch (UnavailableStorageException e) {
                e.printStackTrace();
            } catch (MessagingException e) {
                e.printStackTrace();
            }

        } else {
            // New contact.

            contact = new Contact();
        }

        if (contact == null) {
            // The contact could not be loaded; no saved fragments are restored and the screen closes.
            super.onCreate(null);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // On this path saved state, including fragments, is restored, and contact has already been
        // set by this point.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exchange_contact_edit_activity);

        actionBar = getSupportActionBar();

        viewPager = (ViewPager) findViewById(R.id.exchange_contact_edit_view_pager);

        // The activity is passed twice: once as the owner whose actionBar and viewPager the
        // adapter drives, and once as the Context used for tab titles and fragment creation.
        tabsAdapter = new EditContactActivity$TabsAdapter(this, getSupportFragmentManager(), this);

        setupTabs();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The adapter serves as both the pager's data source and its page-change listener, so
        // swipes update the tab selection.
        viewPager.setAdapter((PagerAdapter) tabsAdapter);
        viewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) tabsAdapter);
    }

    /**
     * Tabs that were never shown have no fragment, so only fields from created fragments are
     * copied into the contact before it is stored.
     */
    protected void saveContact() throws UnavailableStorageException, MessagingException {

        // Save the forms of all tabs.
        tabsAdapter.saveAllFragments();

        // Computed before the database save, so the choice between add and edit reflects the
        // contact as it arrived here.
        boolean newContact = contact.getContactId() == -1;

        if (newContact) {
            // A new contact is given the remote name of the account's contacts folder as its
            // folder id.
            contact.setFolderId(account.getLocalContactsStore().getFolder(account.getContactsFolderName()).getRemoteName());
        }

        ContactsDbManager.saveContact(account.getLocalStore().getDatabase(), contact);

        if (newContact) {
            // The database write comes first, and the controller then receives the already-stored
            // contact.
            K9.app.getContactsController(account).queueContactAdd(contact);
        } else {
            K9.app.getContactsController(account).queueContactEdit(contact);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Read-only editors get no save item, so id 1001 can never be selected for them.
        if (!readOnly) {
            MenuItem saveMenuItem = menu.add(0, 1001, 0, R.string.exchange_contact_edit_save);
            saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            saveMenuItem.setIcon(R.drawable.ic_menu_save);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case 1001: {
                // On a storage or messaging failure the screen stays open with the edits intact
                // and only a stack trace is printed; the item still counts as handled.
                try {
                    saveContact();
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                handled = true;
            }
            break;

            default: {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        try {
            // Any exception from hasChanges falls to the catch below, which leaves the screen
            // without asking.
            if (hasChanges()) {
                DialogBuilder.newBuilder(this)
                        .setTitleTextResource(R.string.exchange_edit_discard_changes_title)
                        .setMessageTextResource(R.string.exchange_edit_discard_changes)
                        .setPositiveButton(R.string.exchange_edit_discard_changes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(Activity.RESULT_CANCELED);
                                // Calls the superclass directly, so this override and its change
                                // check are not entered again.
                                EditContactActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.exchange_edit_discard_changes_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } else {
                setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            }

        } catch (Exception e) {
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
        }

    }

    /**
     * Has a side effect: saveAllFragments writes the forms into this.contact, so the edits stay in
     * that object even if the user then dismisses the dialog and stays.
     */
    private boolean hasChanges() throws Exception {

        // Save forms to the contact object.
        tabsAdapter.saveAllFragments();

        // Load the contact form the db.
        Contact temp = ContactsDbManager.loadContact(this.account.getLocalContactsStore().getDatabase(),
                this.contact.getContactId());
        // When nothing is loaded, the baseline for comparison is an empty Contact.
        if (temp == null) {
            temp = new Contact();
        }

        byte[] origContactData;
        {
            Serializer serializer = new Serializer();

            // Both sides are serialized with the same arguments, so any difference in the written
            // fields shows up as a byte difference.
            temp.serializeToWBXML(serializer, 0.0);
            serializer.done();
            origContactData = serializer.toByteArray();
        }

        byte[] currentContactData;
        {
            Serializer serializer = new Serializer();
            this.contact.serializeToWBXML(serializer, 0.0);
            serializer.done();
            currentContactData = serializer.toByteArray();
        }

        return !Arrays.equals(origContactData, currentContactData);
    }

    /**
     * The order of addTab calls sets the page order: profile 0, contact 1, addresses 2, details 3.
     */
    private void setupTabs() {
        tabsAdapter.addTab(R.string.exchange_edit_contact_profile_tab_title, EditContactProfileFragment.class);
        tabsAdapter.addTab(R.string.exchange_edit_contact_contact_tab_title, EditContactContactFragment.class);
        tabsAdapter.addTab(R.string.exchange_edit_contact_addresses_tab_title, EditContactAddressesFragment.class);
        tabsAdapter.addTab(R.string.exchange_edit_contact_details_tab_title, EditContactDetailsFragment.class);
    }

    public Contact getContact() {
        return contact;
    }
    
    /**
     * Asks the account's local store on every call, so it can throw MessagingException when
     * storage is unavailable.
     */
    public LockableDatabase getDatabase() throws MessagingException {
        return account.getLocalStore().getDatabase();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Saves the account, the read-only flag and the contact id so that
     * {@link #onCreate(Bundle)} can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("account", account.getUuid());
        outState.putBoolean("readonly", readOnly);
        // contact is null only when loading failed in onCreate, and in that case no id is saved.
        if (contact != null) {
            outState.putLong("contact", contact.getContactId());
        }
        super.onSaveInstanceState(outState);
    }

}
