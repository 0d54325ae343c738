package pl.meldetro.smimelib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;


import org.bouncycastle.crypto.CryptoException;
import org.junit.Test;

public class PasswordBasedCipherTest {

    @Test
    public void dataComesBackWithThePasswordAndAWrongOneFailsAsCryptoError() {
        byte[] data = "imap://user:secret@127.0.0.1".getBytes();
        byte[] stored = PasswordCipher.encrypt(data, "key");

        assertArrayEquals(data, PasswordBasedCipher.decrypt(stored, "key"));
        try {
            // padding may by chance look right; the data must still not come back
            assertFalse(java.util.Arrays.equals(data, PasswordBasedCipher.decrypt(stored, "other")));
        } catch (RuntimeException e) {
            // the stores read this cause to flag a crypto error
            assertTrue(e.getCause() instanceof CryptoException);
        }
    }
}
