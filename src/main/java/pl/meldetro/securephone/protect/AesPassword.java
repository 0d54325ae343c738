/*
 * Wraps another Password and AES-CBC encrypts the bytes it returns, with PKCS7 padding. The key is
 * the fixed instance array, and the IV is the first 16 bytes of those same bytes.
 */
package pl.meldetro.securephone.protect;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AesPassword extends PasswordDecorator {
    /**
     * Holds 32 bytes, so KeyParameter sets up AES-256.
     */
    private byte[] key = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    public AesPassword(Password p) {
        super(p);
    }

    @Override
    public byte[] encrypt() throws Exception {
        byte[] plain = getPassword().encrypt();
        KeyParameter aesKey = new KeyParameter(key);
        // the first block of the wrapped data serves as the IV
        byte[] iv = new byte[16];
        // The wrapped output must be at least 16 bytes long; a shorter one makes arraycopy throw.
        System.arraycopy(plain, 0, iv, 0, 16);
        ParametersWithIV params = new ParametersWithIV(aesKey, iv);

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), new PKCS7Padding());
        cipher.init(true, params);
        // PKCS7 always adds padding, so the size rounds up to the next multiple of 16: 20 input
        // bytes give 32, and 32 give 48.
        byte[] cipherText = new byte[cipher.getOutputSize(plain.length)];
        int outputLength = cipher.processBytes(plain, 0, plain.length, cipherText, 0);
        // doFinal writes the padded last block after the bytes already written up to outputLength.
        cipher.doFinal(cipherText, outputLength);
        return cipherText;
    }

}
