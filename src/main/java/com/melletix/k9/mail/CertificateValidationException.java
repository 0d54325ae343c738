/*
 * A MessagingException for failed certificate validation, built with a message and an optional
 * cause so callers can catch it apart from others.
 */
package com.melletix.k9.mail;

public class CertificateValidationException extends MessagingException {
    public static final long serialVersionUID = -1;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
