package pl.meldetro.securephone.android;

import android.util.Log;

/**
 * Logging of the key store side and the S/MIME library. The flags say which levels are written;
 * callers test them before building a message.
 */
public class MLog {

    /** The application a log line comes from; its name is the tag of lines without one. */
    public enum ApplicationType {
        MAIL
    }

    public static final boolean DEBUG = false;
    public static final boolean WARN = true;
    public static final boolean ERROR = true;
    public static final boolean enabled = true;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean infoEnabled = DEBUG;
    public static final boolean verboseEnabled = DEBUG;
    public static final boolean warnEnabled = WARN;
    public static final boolean errorEnabled = ERROR;

    private static final int TAG_MAX_LENGTH = 23;

    /** The tag for an object or a class: the simple class name, at most 23 characters. */
    public static String tag(Object o) {
        Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();
        String s = clazz.getSimpleName();
        return s.length() > TAG_MAX_LENGTH ? s.substring(0, TAG_MAX_LENGTH) : s;
    }

    public static String tagFor(Object o) {
        return tag(o);
    }

    public static String tagOf(Object o) {
        return tag(o);
    }

    public static String getTag(Object o) {
        return tag(o);
    }

    public static void verbose(String tag, String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void debug(String tag, String message, Throwable t) {
        if (debugEnabled) {
            Log.d(tag, message, t);
        }
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    /** A line written whenever logging is enabled. */
    public static void log(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable t) {
        if (warnEnabled) {
            Log.w(tag, message, t);
        }
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable t) {
        if (errorEnabled) {
            Log.e(tag, message, t);
        }
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message, Throwable t) {
        error(tag, message, t);
    }

    public static void logException(String tag, String message, Throwable t) {
        error(tag, message, t);
    }
}
