/*
 * Recovers a content encryption key by decrypting the encrypted key with the recipient's private
 * key. A subclass picks the asymmetric cipher by the OID of the key encryption algorithm. The
 * decrypted bytes are returned raw as a KeyParameter, ready to initialise a lightweight block
 * cipher.
 */
package pl.meldetro.contrib.bc.operator.unwrap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.AsymmetricKeyUnwrapper;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.OperatorException;

/**
 * Unwraps a content encryption key with the cipher a subclass supplies. The key comes back as a
 * KeyParameter inside the GenericKey.
 */
public abstract class BaseAsymmetricKeyUnwrapper extends AsymmetricKeyUnwrapper {
    private final AsymmetricKeyParameter privateKey;

    public BaseAsymmetricKeyUnwrapper(AlgorithmIdentifier keyEncAlg, AsymmetricKeyParameter privateKey) {
        super(keyEncAlg);
        this.privateKey = privateKey;
    }

    /**
     * Called afresh on every unwrap with the OID given to the constructor. Whatever is returned is
     * initialised for decryption right after, so it should be a new cipher.
     */
    protected abstract AsymmetricBlockCipher createAsymmetricUnwrapper(ASN1ObjectIdentifier algorithm);

    public GenericKey generateUnwrappedKey(AlgorithmIdentifier encryptedKeyAlgorithm, byte[] encryptedKey)
            throws OperatorException {
        AsymmetricBlockCipher keyCipher = createAsymmetricUnwrapper(getAlgorithmIdentifier().getAlgorithm());
        keyCipher.init(false, privateKey);
        try {
            // The whole encrypted key is processed as one block. A padding or length error arrives
            // as InvalidCipherTextException and is passed on as an OperatorException.
            byte[] key = keyCipher.processBlock(encryptedKey, 0, encryptedKey.length);
            return new GenericKey(new KeyParameter(key));
        } catch (InvalidCipherTextException e) {
            throw new OperatorException("unable to recover secret key: " + e.getMessage(), e);
        }
    }
}
