/*
 * Returns the shared preferences of the Preferences instance built from the K9 application object.
 */
package com.melletix.k9.mail.store;

import android.content.SharedPreferences;

import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

public class StoreUtils {
	public static SharedPreferences getPreferences() {
        return Preferences.getPreferences(K9.app).getSharedPreferences();
    }
}
