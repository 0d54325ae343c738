package com.melletix.k9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.messagelist.MessageListFragment;
import com.melletix.k9.activity.setup.SetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class K9Test {

    @Test
    public void programStartsWithItsApplication() {
        assertSame(RuntimeEnvironment.getApplication(), K9.app);
    }

    @Test
    public void accountIsSavedAndReadBack() {
        Preferences preferences = Preferences.getPreferences(K9.app);
        Account account = preferences.newAccount("alice@example.com");
        account.setDescription("Work");
        preferences.saveAccount(account);

        // read again from the database, not from the account kept in memory
        preferences.loadAccounts();
        Account read = preferences.getAccount(account.getUuid());
        assertNotSame(account, read);
        assertEquals("Work", read.getDescription());
        assertEquals("alice@example.com", read.getEmail());
        assertEquals(read, preferences.getDefaultAccount());
    }

    @Test
    public void launcherOpensTheSetupOnAFreshInstallAndTheMessageListForAStoredAccount() {
        MessageListActivity fresh = Robolectric.buildActivity(MessageListActivity.class).create().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fresh.isFinishing());

        Preferences preferences = Preferences.getPreferences(K9.app);
        Account account = preferences.newAccount("alice@example.com");
        account.setStoreUri("imap://alice%40example.com:secret@127.0.0.1:3143");
        preferences.saveAccount(account);
        MessageListActivity stored = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(stored).getNextStartedActivity());
        assertTrue(stored.getSupportFragmentManager().findFragmentByTag("messageListTag") instanceof MessageListFragment);
        assertTrue(stored.getSupportFragmentManager().findFragmentByTag("messageListTag").isVisible());
    }
}
