/*
 * Hands out wake locks from the system PowerManager through one instance built on the application
 * context. Each TracingWakeLock wraps a platform lock with its tag, runs every call on it under
 * that lock's monitor, and logs the tag and timeout after taking or letting go.
 */
package com.melletix.k9.helper.power;

import android.content.Context;
import android.os.PowerManager;

import com.melletix.k9.MLog;

/**
 * Hands out wake locks that log when they are taken and let go, so a lock held too long can be
 * traced to its tag.
 */
public class TracingPowerManager {
    /**
     * One instance for the process, made by the first getPowerManager call.
     */
    private static TracingPowerManager tracingPowerManager;
    private final PowerManager pm;

    public static synchronized TracingPowerManager getPowerManager(Context context) {
        if (tracingPowerManager == null) {
            tracingPowerManager = new TracingPowerManager(context.getApplicationContext());
        }
        return tracingPowerManager;
    }

    private TracingPowerManager(Context context) {
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public TracingWakeLock newWakeLock(int flags, String tag) {
        return new TracingWakeLock(flags, tag);
    }

    /**
     * Not static, so each lock reaches the outer manager's PowerManager.
     */
    public class TracingWakeLock {
        private final PowerManager.WakeLock wakeLock;
        private final String tag;

        public TracingWakeLock(int flags, String tag) {
            this.tag = tag;
            wakeLock = pm.newWakeLock(flags, tag);
        }

        public void acquire(long timeout) {
            // Holding the lock's monitor makes calls on one lock from several threads run one at a
            // time.
            synchronized (wakeLock) {
                wakeLock.acquire(timeout);
            }
            MLog.verbose(tag, "wake lock taken for " + timeout + " ms");
        }

        public void acquire() {
            synchronized (wakeLock) {
                wakeLock.acquire();
            }
            MLog.verbose(tag, "wake lock taken");
        }

        /**
         * When counted, each acquire needs its own release; when not, a single release lets the
         * lock go.
         */
        public void setReferenceCounted(boolean counted) {
            synchronized (wakeLock) {
                wakeLock.setReferenceCounted(counted);
            }
        }

        public void release() {
            synchronized (wakeLock) {
                // Checking isHeld first stops release from throwing when the lock is no longer
                // held, for example after a timed acquire has run out.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            MLog.verbose(tag, "wake lock released");
        }
    }
}
