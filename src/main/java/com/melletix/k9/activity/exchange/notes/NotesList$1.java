/*
 * Reacts to a choice in the action bar account spinner by replacing the notes fragment in the
 * container with one for the chosen account. The owner's shared skipNextSelection flag makes it
 * ignore the first selection event, so the fragment added when the activity was created is not
 * replaced.
 */
package com.melletix.k9.activity.exchange.notes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.melletix.k9.Account;

import pl.meldetro.securemail.R;

class NotesList$1 implements IcsAdapterView.OnItemSelectedListener {
    final NotesList owner;
    final Account[] accounts;

    NotesList$1(NotesList activity, Account[] accounts) {
        this.owner = activity;
        this.accounts = accounts;
    }

    @Override public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
        if (owner.skipNextSelection) {
            // we get this at the creation of view, skip that
            owner.skipNextSelection = false;
            return;
        }
        // reload the list
        FragmentTransaction fs = owner.getSupportFragmentManager().beginTransaction();
        // The position indexes the accounts array given at construction, which follows the same
        // order as the spinner options.
        Fragment newFrag = NotesFragment.newInstance(accounts[position].getUuid());
        fs.replace(R.id.contacts_list_fragment_container, newFrag);
        fs.commit();
    }

    @Override public void onNothingSelected(IcsAdapterView<?> parent) {
        // do nothing
    }
}
