/*
 * Extends Exception directly, not MessagingException, so catch blocks for MessagingException do
 * not catch it.
 */
package com.melletix.k9.mail;

public class RetryAfterProvisioningException extends Exception {

    public final static long serialVersionUID = -1;

    public RetryAfterProvisioningException(String message) {
        super(message);
    }

    public RetryAfterProvisioningException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
