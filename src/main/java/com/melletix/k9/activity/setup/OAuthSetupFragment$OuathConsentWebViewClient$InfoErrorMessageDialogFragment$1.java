/*
 * Handles clicks on the OK button of the info and error dialog by dismissing that dialog and
 * nothing else; it keeps the dialog fragment that created it.
 */
package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

class OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment$1 implements DialogInterface.OnClickListener {
    final OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment dialogFragment;

    OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment$1(OAuthSetupFragment$OuathConsentWebViewClient$InfoErrorMessageDialogFragment dialogFragment) {
        super();
        this.dialogFragment = dialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing is the button's whole effect, so no state in the setup screen changes when
        // the user confirms.
        dialog.dismiss();
    }
}
