package com.melletix.k9.mail.store;

import com.melletix.k9.mail.MessagingException;

/**
 * The storage holding an account's data is missing or not mounted, so its database cannot be
 * opened now. The operation may succeed once the storage is back.
 */
public class UnavailableStorageException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public UnavailableStorageException(String message) {
        super(message);
    }

    public UnavailableStorageException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
