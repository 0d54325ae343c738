package pl.meldetro.securephone.sdcardmonitor;

import android.content.Context;
import android.content.Intent;

import pl.meldetro.securephone.android.AppLog;

/**
 * Follows the memory card: each media broadcast tells whether a card is now mounted, which is
 * logged under the name of the class that received it.
 */
public class SDCardMonitor {

    private static volatile boolean mounted;

    public static void handleIntent(Context context, Intent intent, Class<?> source) {
        if (intent == null) {
            return;
        }
        boolean nowMounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
        if (nowMounted != mounted && AppLog.infoEnabled) {
            AppLog.info(source.getSimpleName(), "Card " + (nowMounted ? "mounted" : "not mounted") + ": " + intent.getDataString());
        }
        mounted = nowMounted;
    }
}
