package pl.meldetro.securephone.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Settings of the application side that are not tied to a mail account.
 */
public class AppPreferences {

    private static AppPreferences instance;

    private final SharedPreferences preferences;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(AndroidConfigurationProvider.getInstance().getContext());
        }
        return instance;
    }

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /** The id of this installation towards the shop; made at first use and kept. */
    public synchronized String getAccountId() {
        String id = preferences.getString("account_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("account_id", id).commit();
        }
        return id;
    }
}
