package com.melletix.k9.mail.store;

/**
 * Thrown out of a queued command when the account's storage is unavailable; its cause is the
 * {@link UnavailableStorageException}, so the command can be queued again later.
 */
public class UnavailableAccountException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnavailableAccountException(UnavailableStorageException cause) {
        super(cause);
    }
}
