/*
 * Started for a result: it reads the account uuid, current folder and preselected folder from
 * extras, lists the names of the account's local personal-namespace folders except the current one
 * in a single-choice list, and answers a tap with the folder's name under EXTRA_NEW_FOLDER and
 * RESULT_OK. The folders list backs the adapter and is indexed by click position, so both must
 * hold the same entries in the same order.
 */
package com.melletix.k9.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the account's folders, leaving out the current one, and answers with the folder chosen.
 * The folder chosen last time is marked.
 */
public class ChooseFolder extends ListActivity {

    public static final String EXTRA_ACCOUNT = "com.melletix.k9.ChooseFolder_account";
    public static final String EXTRA_CUR_FOLDER = "com.melletix.k9.ChooseFolder_curfolder";
    public static final String EXTRA_SEL_FOLDER = "com.melletix.k9.ChooseFolder_selfolder";
    public static final String EXTRA_NEW_FOLDER = "com.melletix.k9.ChooseFolder_newfolder";

    private final List<String> folders = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Account account = Preferences.getPreferences(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT));
        String current = intent.getStringExtra(EXTRA_CUR_FOLDER);
        String selected = intent.getStringExtra(EXTRA_SEL_FOLDER);
        // An unknown or missing uuid ends the screen with no result set, which reaches the caller
        // as RESULT_CANCELED.
        if (account == null) {
            finish();
            return;
        }
        try {
            for (Folder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                // A null current folder matches no name, so nothing is left out.
                if (!folder.getName().equals(current)) {
                    folders.add(folder.getName());
                }
            }
        } catch (MessagingException e) {
            // Names gathered before the failure are still shown; the list may be empty.
            MLog.error(MLog.getTag(this), "Couldn't list folders: " + e.getMessage());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, folders));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 for a null selection or for the excluded current folder, leaving
        // nothing checked.
        int position = folders.indexOf(selected);
        if (position >= 0) {
            getListView().setItemChecked(position, true);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent result = new Intent();
        result.putExtra(EXTRA_NEW_FOLDER, folders.get(position));
        setResult(RESULT_OK, result);
        finish();
    }
}
