/*
 * Subclass of MessagingException that adds a public int status field and forwards the message, and
 * the cause when given, to the superclass.
 */
package com.melletix.k9.mail.exchange;

import com.melletix.k9.mail.MessagingException;

public class EasTooManyFrequentRequests extends MessagingException {
    public int status = 934660;

    public EasTooManyFrequentRequests(String message) {
        super(message);
    }

    public EasTooManyFrequentRequests(String message, Throwable throwable) {
        super(message, throwable);
    }
}
