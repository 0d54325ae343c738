package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the file ExportAccountsSettingsActivity writes back into the app's shared preferences and
 * reloads the accounts.
 */
public class ImportAccountsSettingsActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ImportAccountsSettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = ExportAccountsSettingsActivity.settingsFile(this);
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            SharedPreferences.Editor editor = getSharedPreferences(K9.PREFERENCES_NAME, MODE_PRIVATE).edit();
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                String text = value.substring(1);
                switch (value.charAt(0)) {
                    case 'b': editor.putBoolean(key, Boolean.parseBoolean(text)); break;
                    case 'i': editor.putInt(key, Integer.parseInt(text)); break;
                    case 'l': editor.putLong(key, Long.parseLong(text)); break;
                    case 'f': editor.putFloat(key, Float.parseFloat(text)); break;
                    default: editor.putString(key, text); break;
                }
            }
            editor.commit();
            Preferences.getPreferences(this).loadAccounts();
        } catch (IOException e) {
            MLog.error("ImportAccountsSettingsActivity", e.getMessage(), e);
            Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
