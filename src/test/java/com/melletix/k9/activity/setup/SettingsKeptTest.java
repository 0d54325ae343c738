package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.ExportAccountsSettingsActivity;
import com.melletix.k9.activity.ImportAccountsSettingsActivity;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.messagelist.MessageListFragment;
import com.melletix.k9.helper.SettingsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsKeptTest {
    private Preferences preferences;
    private Account account;

    @Before
    public void setUp() {
        preferences = Preferences.getPreferences(K9.app);
        account = preferences.newAccount("alice@example.com");
        account.setStoreUri("imap://alice%40example.com:secret@127.0.0.1:3143");
        account.setDescription("Work");
        preferences.saveAccount(account);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void exportedAccountsAndSettingsComeBackOnAFreshInstall() {
        SettingsUtils.setUnreadFirst(K9.app, true);
        ActivityController<Prefs> globalSettings = Robolectric.buildActivity(Prefs.class).setup();
        ((CheckBoxPreference) globalSettings.get().findPreference("confirmSpam")).setChecked(true);
        globalSettings.pause().stop().destroy();
        // exported from the message list's account menu
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        idle();
        ((MessageListFragment) list.getSupportFragmentManager().findFragmentByTag("messageListTag")).handleMenuChoice(90909, 0);
        Robolectric.buildActivity(ExportAccountsSettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup();

        // a fresh install: no account, no settings, the application started with the defaults
        preferences.deleteAccount(account);
        K9.app.getSharedPreferences(K9.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        K9.loadPrefs(K9.app.getSharedPreferences(K9.PREFERENCES_NAME, Context.MODE_PRIVATE));

        // imported through the set-up wizard's first choice
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        idle();
        SetupWizardTest.chooseType(SetupActivity.SetupMode.IMPORT);
        Robolectric.buildActivity(ImportAccountsSettingsActivity.class, shadowOf(setup).getNextStartedActivity()).setup();

        preferences.loadAccounts();
        assertEquals("Work", preferences.getAccount(account.getUuid()).getDescription());
        assertTrue(SettingsUtils.isUnreadFirst(K9.app));
        assertTrue(K9.confirmSpam());
    }

    @Test
    public void aChangedAccountSettingIsKeptAfterARestart() {
        ActivityController<AccountSettings> settings = Robolectric.buildActivity(AccountSettings.class,
                new android.content.Intent(K9.app, AccountSettings.class).putExtra("account", account.getUuid())).setup();
        ((EditText) settings.get().findViewById(R.id.account_description)).setText("Home");
        settings.pause();

        // a restart reads the accounts anew from storage
        preferences.loadAccounts();
        assertEquals("Home", preferences.getAccount(account.getUuid()).getDescription());
    }
}
