/*
 * OK handler of the exit confirmation: it deletes the account being set up, if there is one, then
 * dismisses the dialog and finishes the host activity.
 */
package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

import com.melletix.k9.Preferences;

class ConfirmExitDialogFragment$1 implements android.content.DialogInterface.OnClickListener {
    final ConfirmExitDialogFragment fragment;

    ConfirmExitDialogFragment$1(ConfirmExitDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Discard the account that was being set up before leaving
        if(fragment.account != null) {
            Preferences.getPreferences(fragment.getActivity()).deleteAccount(fragment.account);
        }
        dialog.dismiss();
        // With a null account, only the dialog and the activity close.
        fragment.getActivity().finish();
    }
}
