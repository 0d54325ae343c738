package pl.meldetro.smimelib.crypto.exception;

/**
 * Checked exception that keeps the exception it was raised for.
 */
public class ExceptionWithCause extends Exception {

    public ExceptionWithCause(String message) {
        super(message);
    }

    public ExceptionWithCause(String message, Throwable cause) {
        super(message, cause);
    }
}
