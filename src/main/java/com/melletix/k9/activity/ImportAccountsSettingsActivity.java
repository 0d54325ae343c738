/*
 * Does all its work in onCreate and then finishes: it loads the properties file, writes each
 * tagged value back into shared preferences, reloads global settings with K9.loadPrefs and the
 * accounts with loadAccounts, and only then restores the a-tagged accounts, so the existence check
 * runs against the freshly read set. One toast per account reports its outcome.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.melletix.k9.AccountPreferences;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.misc.ImportProgressListener;
import com.melletix.k9.activity.misc.ImportProgressListener.ImportResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the file ExportAccountsSettingsActivity writes back into the app's shared preferences, reloads
 * the accounts and adds each exported account this installation lacks, telling the result of each.
 */
public class ImportAccountsSettingsActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ImportAccountsSettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path export wrote, so both depend on the same storage choice at run time.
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
            List<String> accountUuids = new ArrayList<String>();
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                String text = value.substring(1);
                // The first character picks the type; s and any unknown tag fall to default and
                // keep the rest as a string, while a-tagged keys are only collected here.
                switch (value.charAt(0)) {
                    case 'a': accountUuids.add(key); break;
                    case 'b': editor.putBoolean(key, Boolean.parseBoolean(text)); break;
                    case 'i': editor.putInt(key, Integer.parseInt(text)); break;
                    case 'l': editor.putLong(key, Long.parseLong(text)); break;
                    case 'f': editor.putFloat(key, Float.parseFloat(text)); break;
                    default: editor.putString(key, text); break;
                }
            }
            // commit writes at once, so K9.loadPrefs below reads the imported values.
            editor.commit();
            K9.loadPrefs(getSharedPreferences(K9.PREFERENCES_NAME, MODE_PRIVATE));
            Preferences preferences = Preferences.getPreferences(this);
            // Rereads accounts from storage so importAccount's getAccount check sees this
            // installation's current accounts.
            preferences.loadAccounts();
            for (String uuid : accountUuids) {
                importAccount(preferences, uuid, properties.getProperty(uuid).substring(1));
            }
        } catch (IOException e) {
            MLog.error("ImportAccountsSettingsActivity", e.getMessage(), e);
            Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Skips a uuid that is already present; otherwise decodes the Base64, deserializes the
     * preferences, adds them via restoreAccount and stores them via saveAccount, and any exception
     * on the way gives FAILURE.
     */
    private void importAccount(Preferences preferences, String uuid, String settings) {
        ImportResult result;
        AccountPreferences accountPreferences = null;
        if (preferences.getAccount(uuid) != null) {
            result = ImportResult.ALREADY_EXISTS;
        } else {
            try {
                accountPreferences = (AccountPreferences) new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(settings, Base64.NO_WRAP))).readObject();
                // saveAccount also makes this the checked account before writing its settings.
                preferences.saveAccount(preferences.restoreAccount(uuid, accountPreferences));
                result = ImportResult.OK;
            } catch (Exception e) {
                MLog.error("ImportAccountsSettingsActivity", e.getMessage(), e);
                result = ImportResult.FAILURE;
            }
        }
        // Names the account by its email once decoding succeeded, else by uuid, as for
        // ALREADY_EXISTS or a failed decode.
        progressListener.onFinished(accountPreferences != null ? accountPreferences.getEmailAddress() : uuid, result);
    }

    /**
     * Progress updates are ignored; each finished account shows a toast of its name and the
     * result's string.
     */
    private final ImportProgressListener progressListener = new ImportProgressListener() {
        @Override
        public void onProgress(String progress) {
        }

        @Override
        public void onFinished(String accountName, ImportResult result) {
            Toast.makeText(ImportAccountsSettingsActivity.this, accountName + ": " + getString(result.getResourceId()),
                    Toast.LENGTH_LONG).show();
        }
    };
}
