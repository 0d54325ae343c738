/*
 * Wraps android.util.Log so that messages are written only when forceLogging is set or K9 debug
 * mode is on; the throwable-only debug overload is the one exception and always logs. Overloads
 * without a tag use the application type's string as the tag. getTag builds tags from class simple
 * names cut to 23 characters.
 */
package com.melletix.k9;

import android.util.Log;

import pl.meldetro.securephone.android.MLog.ApplicationType;

/**
 * MLog -- this is replacement for Android Log that shows log messages
 * only when logging is forced or debug logging is enabled.
 */

public class MLog {
    private final static ApplicationType applicationType = ApplicationType.MAIL;
    /**
     * When true, every level logs regardless of K9 debug mode.
     */
    private static boolean forceLogging = false;

    /** The same as {@link #error(String, String)}, under the name some callers use. */
    public static void e(String tag, String message) {
        error(tag, message);
    }

    /**
     * The same as error(String, String, Throwable), under the short name.
     */
    public static void e(String tag, String message, Throwable tr) {
        error(tag, message, tr);
    }

    /** The same as {@link #debug(String, String)}, under the name some callers use. */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.d(applicationType.toString(), message);
        }
    }

    public static void debug(String tag, String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable tr) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.d(tag, message, tr);
        }
    }

    public static void info(String tag, String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message, Throwable tr) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.i(tag, message, tr);
        }
    }

    public static void error(String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.e(applicationType.toString(), message);
        }
    }

    public static void error(String tag, String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            // A null throwable logs the message alone.
            Log.e(tag, message, null);
        }
    }

    public static void error(String tag, String message, Throwable tr) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.e(tag, message, tr);
        }
    }

    public static void verbose(String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.v(applicationType.toString(), message);
        }
    }

    public static void verbose(String tag, String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.v(tag, message);
        }
    }

    public static void warn(String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.w(applicationType.toString(), message);
        }
    }

    public static void warn(String tag, String message) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.w(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable tr) {
        if (forceLogging || K9.isDebugEnabled()) {
            Log.w(tag, message, tr);
        }
    }

    /**
     * Matches the tag length limit that Log.isLoggable enforces on older Android releases.
     */
    private final static int TAG_MAX_LENGTH = 23;

    /**
     * Returns tag for given object made from class name.
     * It returns only first {@link #TAG_MAX_LENGTH} characters.
     */
    public static String getTag(Class<?> clazz) {
        // A 30-character simple name is cut to its first 23; anonymous classes have an empty
        // simple name and so yield an empty tag.
        String simpleName = clazz.getSimpleName();
        if(simpleName.length() > TAG_MAX_LENGTH) {
            return simpleName.substring(0, TAG_MAX_LENGTH);
        }
        return simpleName;
    }

    /**
     * Uses the runtime class, so a subclass instance gets the subclass's tag; a null object throws
     * NullPointerException.
     */
    public static String getTag(Object o) {
        return getTag(o.getClass());
    }

    /**
     * Ignores the debug switch and logs an empty message with the throwable's stack trace under
     * the application tag.
     */
    public static synchronized void debug(Throwable t) {
        Log.d(applicationType.toString(), "", t);
    }
}
