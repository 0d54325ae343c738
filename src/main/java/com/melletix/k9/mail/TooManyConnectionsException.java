/*
 * MessagingException subtype with message and message-plus-cause constructors; it carries no extra
 * fields.
 */
package com.melletix.k9.mail;

public class TooManyConnectionsException extends MessagingException {

    public final static long serialVersionUID = -1;

    public TooManyConnectionsException(String message) {
        super(message);
    }

    public TooManyConnectionsException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
