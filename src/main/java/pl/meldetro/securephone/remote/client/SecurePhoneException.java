package pl.meldetro.securephone.remote.client;

/**
 * An error reported by the key store service, or a failed call to it (its cause).
 */
public class SecurePhoneException extends Exception {

    public SecurePhoneException(Throwable cause) {
        super(cause);
    }

    public SecurePhoneException(String message, Throwable cause) {
        super(message, cause);
    }
}
