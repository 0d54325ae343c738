/*
 * Checked MessagingException subtype with message and message-plus-cause constructors; it adds no
 * state of its own.
 */
package com.melletix.k9.mail;

public class LogThroughWebException extends MessagingException {
    public final static long serialVersionUID = -1;

    public LogThroughWebException(String message) {
        super(message);
    }

    public LogThroughWebException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
