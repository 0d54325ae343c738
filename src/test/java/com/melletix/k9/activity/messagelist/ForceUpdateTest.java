package com.melletix.k9.activity.messagelist;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.inapp.ApplicationType;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.license.LicenseStatus;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

    @Test
    public void messageListShowsTheUpdateDialogWhileTheLicenceStatusEnforcesAnUpdate() throws Exception {
        Preferences prefs = Preferences.getPreferences(K9.app);
        Account account = prefs.newAccount("ann@example.com");
        account.setStoreUri("imap://ann:secret@127.0.0.1:3143");
        prefs.saveAccount(account);

        Field provider = SmimeLibrary.class.getDeclaredField("provider");
        provider.setAccessible(true);
        provider.set(null, null);
        SmimeLibrary.setProvider(new RemoteAndroidConfigurationProvider(K9.app) {
            @Override
            public LicenseStatus getLicenseHandler() {
                return new LicenseStatus() {
                    public ApplicationType getApplicationType() { return null; }
                    public String getApplicationName() { return ""; }
                    public boolean isValid() { return false; }
                    public Date getExpirationDate() { return null; }
                    public long getDaysRemaining() { return 0; }
                    public boolean isUpdateEnforced() { return true; }
                };
            }
        });

        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("force_update_dialog"));
    }
}
