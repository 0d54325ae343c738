/*
 * Maps a content encryption algorithm identifier to a raw block cipher in CBC mode. Only the OID
 * is read, so the key and IV come later, when the caller initialises the cipher. CipherFactory
 * wraps the result with PKCS7 padding.
 */
package pl.meldetro.contrib.bc.operator.cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Block ciphers in CBC mode for the S/MIME content encryption algorithms (AES and triple DES).
 */
public class BlockCipherFactory {

    public static BlockCipher create(AlgorithmIdentifier algorithm) throws OperatorCreationException {
        ASN1ObjectIdentifier oid = algorithm.getAlgorithm();
        BlockCipher engine;
        // The three AES OIDs share one engine, because the key given at init sets the key size:
        // 16, 24 or 32 bytes.
        if (NISTObjectIdentifiers.id_aes128_CBC.equals(oid) || NISTObjectIdentifiers.id_aes192_CBC.equals(oid)
                || NISTObjectIdentifiers.id_aes256_CBC.equals(oid)) {
            engine = AESEngine.newInstance();
        } else if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(oid)) {
            engine = new DESedeEngine();
        } else {
            // Any OID other than these four fails here instead of returning a null cipher.
            throw new OperatorCreationException("Unsupported content encryption algorithm " + oid);
        }
        return CBCBlockCipher.newInstance(engine);
    }
}
