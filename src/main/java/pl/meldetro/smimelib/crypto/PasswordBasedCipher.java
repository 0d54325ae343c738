/*
 * encrypt draws a fresh salt per call and puts it before the cipher text; decrypt splits it off
 * again. Both go through process, which derives key and IV anew from password and salt each time,
 * so the same pair always gives the same key. The SecureRandom is the only shared state.
 */
package pl.meldetro.smimelib.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Encrypts data under a password: AES-128 in CBC mode with a key and IV derived by PBKDF2
 * (SHA-256) from the password and a random salt. The result is the salt followed by the cipher
 * text. A wrong password or damaged data throws a RuntimeException caused by a CryptoException.
 */
public class PasswordBasedCipher {
    private static final int SALT_LENGTH = 16;
    /**
     * The count is not stored with the data, so changing it makes everything encrypted before
     * undecryptable.
     */
    private static final int ITERATIONS = 2000;
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(byte[] data, String password) {
        byte[] salt = new byte[SALT_LENGTH];
        // A new salt per call means encrypting the same data twice gives different output.
        random.nextBytes(salt);
        byte[] encrypted = process(true, data, 0, password, salt);
        byte[] result = new byte[SALT_LENGTH + encrypted.length];
        System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
        System.arraycopy(encrypted, 0, result, SALT_LENGTH, encrypted.length);
        return result;
    }

    public static byte[] decrypt(byte[] data, String password) {
        if (data.length < SALT_LENGTH) {
            throw new RuntimeException(new InvalidCipherTextException("data too short"));
        }
        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
        // The cipher text starts right after the salt, so process reads from offset 16.
        return process(false, data, SALT_LENGTH, password, salt);
    }

    private static byte[] process(boolean encrypt, byte[] data, int offset, String password, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt, ITERATIONS);
        // One PBKDF2 output of 256 bits is split: the first 16 bytes become the AES key, the next
        // 16 the CBC IV.
        ParametersWithIV parameters = (ParametersWithIV) generator.generateDerivedParameters(128, 128);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
                CBCBlockCipher.newInstance(AESEngine.newInstance()), new PKCS7Padding());
        cipher.init(encrypt, parameters);
        // getOutputSize is an upper bound: encrypting 20 bytes gives 32, and 16 bytes give 32 as
        // padding adds a full block; decrypting can yield less, hence the copy to the exact length
        // below.
        byte[] out = new byte[cipher.getOutputSize(data.length - offset)];
        int length = cipher.processBytes(data, offset, data.length - offset, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            // Bad padding, the usual sign of a wrong password or damaged data, becomes an
            // unchecked exception here.
            throw new RuntimeException(e);
        }
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
