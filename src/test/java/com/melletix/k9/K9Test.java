package com.melletix.k9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
