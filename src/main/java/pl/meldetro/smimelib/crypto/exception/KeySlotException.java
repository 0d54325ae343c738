package pl.meldetro.smimelib.crypto.exception;

/**
 * A key slot could not be opened or used.
 */
public class KeySlotException extends ExceptionWithCause {

    public KeySlotException(String message) {
        super(message);
    }

    public KeySlotException(String message, Throwable cause) {
        super(message, cause);
    }
}
