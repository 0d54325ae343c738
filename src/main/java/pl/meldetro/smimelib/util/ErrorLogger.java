/*
 * Formats a log line from a class, a method, a message, key-value parameters and an exception
 * chain, and logError passes it to the library logger.
 */
package pl.meldetro.smimelib.util;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.exception.ExceptionWithCause;

public class ErrorLogger {

    public static void logError(Class clazz, String method_name, Throwable cause, String msgStr, String[] msgParams) {
        SmimeLibrary.getLogger().logError(formatMessage(clazz, method_name, cause, msgStr, msgParams));
    }

    public static String formatMessage(Class clazz, String method_name, Throwable cause, String msgStr, String[] msgParams) {
        StringBuffer sbuff = new StringBuffer();

        // print class and method name
        if (clazz != null || method_name != null) {
            sbuff.append('[');
            if (clazz != null) {
                sbuff.append(clazz.getName());
            }
            if (method_name != null) {
                sbuff.append('.');
                sbuff.append(method_name);
            }
            sbuff.append("] ");
        }

        if (msgStr != null) {
            sbuff.append(msgStr);
        }

        if (msgParams != null) {
            sbuff.append(" Params: ");
            // Pairs are read two at a time and an odd trailing key is dropped, so
            // {"id","7","mode"} prints " Params: id=7".
            for (int i = 0; i+1 < msgParams.length; i += 2) {
                if (i != 0) sbuff.append(", ");
                sbuff.append(msgParams[i]).append('=').append(msgParams[i + 1]);
            }
        }

        if (cause != null) {
            if (sbuff.length() > 0) {
                sbuff.append("\n");
            }
            appendCause(sbuff, cause, false);
        }

        return sbuff.toString();
    }

    /**
     * Only ExceptionWithCause causes are followed; each nested cause starts on a new line with
     * "Caused by: ", and the top one has no prefix.
     */
    private static void appendCause(StringBuffer sbuff, Throwable cause, boolean alsoDebug) {
        sbuff.append(alsoDebug ? "\nCaused by: " : "");
        sbuff.append(cause.toString());
        if (cause instanceof ExceptionWithCause) {
            ExceptionWithCause ecause = (ExceptionWithCause)cause;
            if (ecause.getCause() != null) {
                appendCause(sbuff, ((ExceptionWithCause) cause).getCause(), true);
            }
        }
    }
}
