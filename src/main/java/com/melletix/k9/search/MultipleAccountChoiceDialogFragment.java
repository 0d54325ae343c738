/*
 * Shows every configured account as a checkable email address, pre-checking those the given search
 * already covers. On OK it rewrites the search's account set from the checkboxes and then calls
 * the confirm listener. The search arrives through the fragment arguments under "MSEARCH", and one
 * boolean array is shared by the list's click listener and the OK handler. With no box checked, OK
 * only shows a toast and leaves the search as it was.
 */
package com.melletix.k9.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

import org.holoeverywhere.app.AlertDialog;

import pl.meldetro.securemail.R;

/**
 * Displays a dialog with a list of all available accounts, allowing user to choose a set of accounts to search.
 */
public class MultipleAccountChoiceDialogFragment extends SherlockDialogFragment {

    LocalSearch mSearch;
    DialogInterface.OnClickListener mConfirmListener;

    public static SherlockDialogFragment newInstance(LocalSearch search) {
        MultipleAccountChoiceDialogFragment f = new MultipleAccountChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("MSEARCH", search);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The dialog cannot be built without the search that newInstance stores, so a missing or
        // null argument ends in IllegalStateException.
        if (args == null || !args.containsKey("MSEARCH") || args.get("MSEARCH") == null) {
            throw new IllegalStateException("No arguments for the account picker dialog");
        }
        mSearch = (LocalSearch)args.get("MSEARCH");

        Account[] accounts = Preferences.getPreferences(getActivity()).getAccounts();
        String[] accountNames = new String[accounts.length];
        final String[] accountUuids = new String[accounts.length];
        final boolean[] checkedAccounts = new boolean[accounts.length];

        for (int i =0; i < accounts.length; i++) {
            Account account = accounts[i];
            accountNames[i] = account.getEmail();
            accountUuids[i] = account.getUuid();
            // A search holding "all_messages" or "unified_inbox" checks every box; an empty
            // account set checks none.
            checkedAccounts[i] = mSearch.isAccountIntegrated(account.getUuid());
        }
        return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.advanced_search_activity_search_in)
        .setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasCheckedAccount()) {
                    // The set is emptied before the checked uuids are added, so it ends up holding
                    // exactly the checked accounts and no pseudo uuid.
                    mSearch.clearAccountUuids();

                    for (int i = 0; i < checkedAccounts.length; i++) {
                        if (checkedAccounts[i]) {
                            mSearch.addAccountUuid(accountUuids[i]);
                        } else {
                            mSearch.removeAccountUuid(accountUuids[i]);
                        }
                    }

                    // setConfirmListener must have been called before OK is pressed, because the
                    // listener is invoked without a null check.
                    mConfirmListener.onClick(dialog, which);
                } else {
                    Toast.makeText(getActivity(), R.string.advanced_search_activity_at_least_one_account,
                            Toast.LENGTH_LONG).show();
                }
            }

            private boolean hasCheckedAccount() {
                for (int i = 0; i < checkedAccounts.length; i++) {
                    if (checkedAccounts[i]) {
                        return true;
                    }
                }
                return false;
            }
        })
        .setMultiChoiceItems(accountNames, checkedAccounts,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int clickedIndex, boolean isChecked) {
                        // Keeps the array passed to setMultiChoiceItems in step with each tap, so
                        // the OK handler reads the current choices.
                        checkedAccounts[clickedIndex] = isChecked;
                    }
                })
        .create();
    }

    public void setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.mConfirmListener = confirmListener;
    }
}
