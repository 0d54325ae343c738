/*
 * A MessagingException subtype whose constructors only forward to the superclass, permanence flag
 * and cause included; SignAndEncryptHelper throws it with whatever error text a signing or
 * encryption step recorded.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.MessagingException;

public class LicensingException extends MessagingException {
    private static final long serialVersionUID = -2509407498104952144L;

    public LicensingException(String message, boolean perm, Throwable throwable) {
        super(message, perm, throwable);
    }

    public LicensingException(String message, boolean perm) {
        super(message, perm);
    }

    public LicensingException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public LicensingException(String message) {
        super(message);
    }
}
