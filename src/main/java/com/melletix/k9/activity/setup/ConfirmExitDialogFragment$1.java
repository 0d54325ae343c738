package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

import com.melletix.k9.Preferences;

class ConfirmExitDialogFragment$1 implements android.content.DialogInterface.OnClickListener {
    final ConfirmExitDialogFragment fragment;

    ConfirmExitDialogFragment$1(ConfirmExitDialogFragment confirmexitdialogfragment) {
        fragment = confirmexitdialogfragment;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        // Discard the account that was being set up before leaving
        if(fragment.account != null) {
            // The account is deleted before the activity finishes, so leaving the wizard keeps no
            // half-configured account.
            Preferences.getPreferences(fragment.getActivity()).deleteAccount(fragment.account);
        }
        dialoginterface.dismiss();
        fragment.getActivity().finish();
    }
}
