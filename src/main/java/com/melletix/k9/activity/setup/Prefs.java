/*
 * Shows the global preferences defined in an XML resource, stored in the shared preferences file
 * named K9.PREFERENCES_NAME. While the screen is in front, each change reloads the application's
 * settings.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melletix.k9.K9;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MEPreferenceActivity;

/**
 * The global settings. They are kept in the app's main shared preferences, under the keys the
 * application reads, and the application reads them again on each change.
 */
public class Prefs extends MEPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, Prefs.class));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.global_settings_action);
        // Must come before addPreferencesFromResource, so the preferences are read from and
        // written to that file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(K9.PREFERENCES_NAME);
        addPreferencesFromResource(R.xml.global_preferences);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes made while the screen is hidden
        // are not loaded here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The whole file is reloaded, not only the changed key.
        K9.loadPrefs(sharedPreferences);
    }
}
