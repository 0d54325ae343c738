package pl.meldetro.smimelib.crypto;

import pl.meldetro.smimelib.crypto.exception.ExceptionWithCause;

/**
 * A certificate store could not be read or written.
 */
public class CertStoreException extends ExceptionWithCause {

    public CertStoreException(String message) {
        super(message);
    }

    public CertStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
