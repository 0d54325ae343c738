package pl.meldetro.securephone.protect;

import java.security.MessageDigest;

/**
 * A password in the form that is stored and compared. The plain password gives its SHA-256
 * digest, 32 bytes whatever the password's length, so decorators can take whole cipher blocks
 * from it; a decorator protects the bytes of the password it wraps further.
 */
public class Password {

    private final String password;

    public Password(String password) {
        this.password = password;
    }

    public byte[] encrypt() throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
    }
}
