package pl.meldetro.securephone.review;

import android.content.Context;
import android.content.SharedPreferences;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;

/**
 * Decides when the user is asked to review the application. The first use is remembered; a
 * request is due after each further ASK_INTERVAL_DAYS days of use, at most MAX_ASK_COUNT times.
 * getInstance reads the stored state, so call it off the main thread.
 */
public class ReviewContext {

    static final int MAX_ASK_COUNT = 3;
    static final int ASK_INTERVAL_DAYS = 7;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String PREFERENCES_NAME = "review";
    private static final String KEY_FIRST_USE = "first_use";
    private static final String KEY_ASK_COUNT = "ask_count";

    private static ReviewContext instance;

    private final SharedPreferences preferences;
    private final long firstUse;
    private int askCount;

    public static synchronized ReviewContext getInstance() {
        if (instance == null) {
            instance = new ReviewContext(AndroidConfigurationProvider.getInstance().getContext());
        }
        return instance;
    }

    private ReviewContext(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (!preferences.contains(KEY_FIRST_USE)) {
            preferences.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).commit();
        }
        firstUse = preferences.getLong(KEY_FIRST_USE, 0);
        askCount = preferences.getInt(KEY_ASK_COUNT, 0);
    }

    public boolean shouldAsk() {
        long daysOfUse = (System.currentTimeMillis() - firstUse) / DAY_MILLIS;
        return askCount < MAX_ASK_COUNT && daysOfUse >= (long) ASK_INTERVAL_DAYS * (askCount + 1);
    }

    public void increaseAskCount() {
        askCount++;
        preferences.edit().putInt(KEY_ASK_COUNT, askCount).commit();
    }
}
