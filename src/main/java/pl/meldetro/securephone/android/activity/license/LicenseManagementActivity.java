/*
 * Hosts a LicenseManagementFragment as the whole content view.
 */
package pl.meldetro.securephone.android.activity.license;

import android.os.Bundle;

import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * The key store side's licence management screen.
 */
public class LicenseManagementActivity extends MESherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one already there, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LicenseManagementFragment()).commit();
        }
    }
}
