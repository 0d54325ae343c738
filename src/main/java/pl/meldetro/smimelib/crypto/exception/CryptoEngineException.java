/*
 * Raised for a slot that holds no key, and wraps key slot failures where only this type may be
 * thrown.
 */
package pl.meldetro.smimelib.crypto.exception;

/**
 * A key or cipher operation failed.
 */
public class CryptoEngineException extends ExceptionWithCause {

    public CryptoEngineException(String message) {
        super(message);
    }

    public CryptoEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
