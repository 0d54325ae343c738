/*
 * Asks the user to confirm leaving setup: OK deletes the account under setup and closes the
 * activity, and Cancel is handled by DismissingClickListener. The account is carried as its UUID
 * under a single bundle key. newInstance puts it in the arguments and onSaveInstanceState saves it
 * again. onCreate reads the saved copy first, falls back to the arguments, and looks the UUID up
 * in Preferences.
 */
package com.melletix.k9.activity.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DismissingClickListener;

public class ConfirmExitDialogFragment extends SherlockDialogFragment
{
    /**
     * Null when no UUID was passed or saved; the OK handler then deletes nothing.
     */
    Account account;

    public static ConfirmExitDialogFragment newInstance(Account account) {
        ConfirmExitDialogFragment fragment = new ConfirmExitDialogFragment();
        Bundle args = new Bundle();
        args.putString("com.melletix.k9.activity.setup.ConfirmExitDialogFragment.EXTRA_ACCOUNT_UUID",
                account != null ? account.getUuid() : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid;
        // After recreation the saved state wins; if account was null when state was saved, the key
        // is absent and getString returns null.
        if(savedInstanceState != null) {
            uuid = savedInstanceState.getString("com.melletix.k9.activity.setup.ConfirmExitDialogFragment.EXTRA_ACCOUNT_UUID");
        } else {
            uuid = getArguments().getString("com.melletix.k9.activity.setup.ConfirmExitDialogFragment.EXTRA_ACCOUNT_UUID");
        }
        if(uuid != null) {
            account = Preferences.getPreferences(getActivity()).getAccount(uuid);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogBuilder.newBuilder(getActivity()).
                setTitleTextResource(R.string.wizard_cancel_confirmation_dialog_title).
                setMessageTextResource(R.string.wizard_cancel_confirmation_dialog_message).
                setPositiveButton(android.R.string.ok, new ConfirmExitDialogFragment$1(this)).
                setNegativeButton(android.R.string.cancel, new DismissingClickListener(this)).
                setCancelable(true).
                create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written for a null account, which leaves the restored fragment with no
        // account as well.
        if(account != null) {
            outState.putString("com.melletix.k9.activity.setup.ConfirmExitDialogFragment.EXTRA_ACCOUNT_UUID", account.getUuid());
        }
        super.onSaveInstanceState(outState);
    }

}
