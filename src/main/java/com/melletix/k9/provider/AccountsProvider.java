/*
 * Serves the app's accounts to other apps as a read-only content provider: query builds an
 * in-memory cursor of each account's index and email, optionally filtered by a substring, while
 * insert, delete and update change nothing.
 */
package com.melletix.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import pl.meldetro.securephone.share.AccountsProviderContract;

public class AccountsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the first selection argument is used, as a case-sensitive substring of the email;
        // the URI, projection, selection and sort order are ignored.
        String searchQuery = null;
        if (selectionArgs != null && selectionArgs.length > 0) {
            searchQuery = selectionArgs[0];
        }

        Preferences preferences = Preferences.getPreferences(K9.app);
        Account[] accounts = preferences.getAccounts();
        MatrixCursor cursor = new MatrixCursor(AccountsProviderContract.COLUMNS, accounts.length);
        for (int i = 0; i < accounts.length; i++) {
            if (searchQuery == null || accounts[i].getEmail().contains(searchQuery)) {
                // The row id is the account's index in the full array, so ids stay the same under
                // filtering: for a@x and b@y with query "b" the one row is {1, b@y}.
                cursor.addRow(new Object[]{i, accounts[i].getEmail()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/pl.meldetro.securemail.provider.accounts";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
