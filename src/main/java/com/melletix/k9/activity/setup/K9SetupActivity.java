/*
 * Base for setup screens, holding the shared account and wizard flag. Outside wizard mode, back
 * shows a confirm-exit dialog for the account instead of leaving. The flag is kept across state
 * saves.
 */
package com.melletix.k9.activity.setup;

import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.activity.K9Activity;

public class K9SetupActivity extends K9Activity {

    protected Account account;
    protected boolean wizardMode;

    @Override
    public void onBackPressed() {
        if (!wizardMode) {
            ConfirmExitDialogFragment.newInstance(account).show(getSupportFragmentManager(),
                                                      "ConfirmExitDialogFragment");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent extra; the flag stays false when neither provides it.
        if (savedInstanceState != null) {
            wizardMode = savedInstanceState.getBoolean("isWizard");
        } else if (getIntent().hasExtra("isWizard")) {
            wizardMode = getIntent().getBooleanExtra("isWizard", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isWizard", wizardMode);
        super.onSaveInstanceState(outState);
    }
}
