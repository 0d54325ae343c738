package pl.meldetro.securephone.analytics;

import android.util.Log;

/**
 * Stand-in for the analytics service: a plain stand-in that writes each tracked event, with its
 * parameters given as name, value pairs, to the Android log and sends nothing anywhere.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void trackEvent(String event, String... params) {
        StringBuilder text = new StringBuilder(event);
        for (int i = 0; i + 1 < params.length; i += 2) {
            text.append(' ').append(params[i]).append('=').append(params[i + 1]);
        }
        Log.i(TAG, text.toString());
    }
}
