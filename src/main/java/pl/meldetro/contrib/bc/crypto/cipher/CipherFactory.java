package pl.meldetro.contrib.bc.crypto.cipher;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.operator.DefaultSecretKeySizeProvider;
import org.bouncycastle.operator.OperatorCreationException;

import pl.meldetro.contrib.bc.operator.cipher.BlockCipherFactory;

/**
 * Padded content ciphers and their key strength, by content encryption algorithm.
 */
public class CipherFactory {

    public static BufferedBlockCipher createCipher(AlgorithmIdentifier algorithm) throws OperatorCreationException {
        return new PaddedBufferedBlockCipher(BlockCipherFactory.create(algorithm), new PKCS7Padding());
    }

    /**
     * Key length in bits, or -1 when the algorithm is unknown.
     */
    public static int getKeyStrength(AlgorithmIdentifier algorithm) {
        return DefaultSecretKeySizeProvider.INSTANCE.getKeySize(algorithm);
    }
}
