/*
 * Does all its work in onCreate and finishes, showing only the file path in a toast. Shared
 * preference values become properties whose text is a one-letter type tag followed by the value,
 * and each account adds a property keyed by its uuid, tagged a, holding its preferences
 * Java-serialized and Base64-encoded; ImportAccountsSettingsActivity reads the same path and tags.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Writes the settings (the app's shared preferences and each account's preferences) to a file other
 * installations can import; each value is kept with its type letter in front.
 */
public class ExportAccountsSettingsActivity extends Activity {
    static final String FILE_NAME = "accounts_settings.properties";

    public static void start(Context context) {
        context.startActivity(new Intent(context, ExportAccountsSettingsActivity.class));
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir gives null; import calls this too, so both agree on the path.
     */
    static File settingsFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir != null ? dir : context.getFilesDir(), FILE_NAME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = settingsFile(this);
        Properties properties = new Properties();
        for (Map.Entry<String, ?> entry : getSharedPreferences(K9.PREFERENCES_NAME, MODE_PRIVATE).getAll().entrySet()) {
            Object value = entry.getValue();
            // Any other value type, such as a string set, gets no tag and is left out.
            String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Long ? "l"
                    : value instanceof Float ? "f" : value instanceof String ? "s" : null;
            if (type != null) {
                // E.g. true is stored as btrue and the Integer 5 as i5.
                properties.setProperty(entry.getKey(), type + value);
            }
        }
        try {
            // each account's settings, kept in the accounts' database, as its serialized preferences
            for (Account account : Preferences.getPreferences(this).getAccounts()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream objects = new ObjectOutputStream(bytes);
                objects.writeObject(account.getPreferences());
                objects.close();
                // NO_WRAP keeps the encoding on one line with no breaks.
                properties.setProperty(account.getUuid(), "a" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
            Toast.makeText(this, file.getPath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            // On failure no path toast is shown, but the activity still finishes.
            MLog.error("ExportAccountsSettingsActivity", e.getMessage(), e);
        }
        finish();
    }
}
