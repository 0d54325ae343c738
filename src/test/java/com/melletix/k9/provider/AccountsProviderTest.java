/*
 * Saves two accounts, resolves the accounts provider by its authority, and queries it with one
 * selection argument. The cursor must hold exactly the matching account's row.
 */
package com.melletix.k9.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another application lists the accounts through the exported accounts provider. */
@RunWith(RobolectricTestRunner.class)
public class AccountsProviderTest {

    @Test
    public void anotherAppReadsTheAccounts() {
        Preferences prefs = Preferences.getPreferences(K9.app);
        prefs.saveAccount(prefs.newAccount("ann@example.com"));
        prefs.saveAccount(prefs.newAccount("bob@example.com"));
        String authority = "pl.meldetro.securemail.provider.accounts";
        ProviderInfo info = K9.app.getPackageManager().resolveContentProvider(authority, 0);
        // The provider must resolve as exported with no read permission, which is the setup the
        // query below stands in for as another application's access.
        assertTrue(info.exported);
        assertNull(info.readPermission);

        // Only selectionArgs is given. It is a prefix of the second account's address, and only
        // that row comes back. try-with-resources closes the cursor.
        try (Cursor cursor = K9.app.getContentResolver().query(Uri.parse("content://" + authority), null, null, new String[] {"bob"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("bob@example.com", cursor.getString(cursor.getColumnIndex("email")));
            // The row's _id is 1 although it is the only row returned, so _id is not the cursor
            // position.
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("_id")));
            assertFalse(cursor.moveToNext());
        }
    }
}
