package com.melletix.k9.service;

import android.content.Context;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.power.TracingPowerManager.TracingWakeLock;

/**
 * Sleeps the calling thread without holding its wake lock, and takes the lock again afterwards.
 */
public class SleepService {
    private static final String TAG = "SleepService";

    /**
     * Sleeps sleepTime ms; the wake lock, when given, is released meanwhile and taken again for
     * wakeLockTimeout ms once the sleep ends.
     */
    public static void sleep(Context context, long sleepTime, TracingWakeLock wakeLock, long wakeLockTimeout) {
        if (wakeLock != null) {
            wakeLock.release();
        }
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            MLog.info(TAG, "sleep interrupted");
            Thread.currentThread().interrupt();
        } finally {
            if (wakeLock != null) {
                wakeLock.acquire(wakeLockTimeout);
            }
        }
    }
}
