package pl.meldetro.securephone.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: a plain stand-in that writes each event to the Android log
 * and sends nothing anywhere.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void log(Context context, String category, String event) {
        Log.i(TAG, category + ": " + event);
    }
}
