/*
 * Shows a dialog whose title and message come from string resource IDs. onCreate reads the IDs
 * from the fragment arguments under extra_dialog_title and extra_dialog_message on first creation,
 * and from saved state afterwards. onSaveInstanceState writes them back under the same keys, so
 * the keys in these places must stay identical. onCreateDialog builds the dialog with one OK
 * button that only dismisses it.
 */
package com.melletix.k9.activity.setup;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.utils.DialogBuilder;

public class OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment extends SherlockDialogFragment {

    private int titleResId;
    private int messageResId;
    final OAuthSetupFragment$OuathConsentWebViewClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps both IDs across configuration changes.
        setRetainInstance(true);
        if (savedInstanceState == null) {
            // Arguments must have been set, as showErrorDialog does, or this line throws
            // NullPointerException.
            final Bundle arguments = getArguments();
            titleResId = arguments.getInt("extra_dialog_title");
            messageResId = arguments.getInt("extra_dialog_message");
        } else {
            // A missing key reads as 0, which is not a valid resource ID.
            titleResId = savedInstanceState.getInt("extra_dialog_title");
            messageResId = savedInstanceState.getInt("extra_dialog_message");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return DialogBuilder.newBuilder(getActivity())
                .setTitleTextResource(titleResId)
                .setMessageTextResource(messageResId)
                .setPositiveButton(android.R.string.ok,
                        new OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment$1(this))
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("extra_dialog_title", titleResId);
        outState.putInt("extra_dialog_message", messageResId);
        super.onSaveInstanceState(outState);
    }

    /**
     * The framework recreates fragments through this no-argument constructor, and then client is
     * null.
     */
    public OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment() {
        super();
        this.client = null;
    }

    public OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment(OAuthSetupFragment$OuathConsentWebViewClient client) {
        super();
        this.client = client;
    }
}
