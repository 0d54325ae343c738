package com.melletix.k9.activity.setup;

import android.os.Bundle;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.K9Activity;

/**
 * Reached once the server check has passed: hands the checked account on to the remaining
 * wizard screens (options, then names) and closes itself.
 */
public class SetupFinishActivity extends K9Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accountUuid = getIntent().getStringExtra("extra_account_uuid");
        boolean makeDefault = getIntent().getBooleanExtra("extra_account_default", false);
        Account account = Preferences.getPreferences(this).getAccount(accountUuid);
        if (account != null) {
            AccountSetupOptions.start(this, account, makeDefault, true);
        }
        finish();
    }
}
