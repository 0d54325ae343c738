/*
 * A MessagingException for failed authentication, built with a message and an optional cause so
 * callers can catch it apart from other failures.
 */
package com.melletix.k9.mail;

public class AuthenticationFailedException extends MessagingException {
    public static final long serialVersionUID = -1;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
