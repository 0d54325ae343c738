/*
 * Implements Bouncy Castle's Signer so CMS code can feed data with update and take a signature
 * from generateSignature. The data is hashed locally; generateSignature wraps the hash in a DER
 * DigestInfo naming the digest algorithm, and PKCS1Encoding pads that and passes it to a
 * RemoteRSAEngine bound to the key slot. init must come first, since it gives the padding layer
 * the slot's key parameters; verification is refused.
 */
package pl.meldetro.securephone.remote.smimelib.bc;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

import java.io.IOException;

import pl.meldetro.securephone.remote.client.RemoteKeySlot;

/**
 * RSA PKCS#1 v1.5 signer: the digest is made here, the private key operation on the remote key
 * slot (through {@link RemoteRSAEngine}). It only signs.
 */
public class RemoteRSADigestSigner implements Signer {
    private final Digest digest;
    private final AsymmetricBlockCipher rsa;

    public RemoteRSADigestSigner(Digest digest, RemoteKeySlot keySlot) {
        this.digest = digest;
        // The engine is created for signing only; PKCS1Encoding around it pads the DigestInfo, so
        // the slot receives an already padded block.
        this.rsa = new PKCS1Encoding(new RemoteRSAEngine(true, keySlot));
    }

    /**
     * @param params the slot's key (its modulus sets the block sizes)
     */
    @Override
    public void init(boolean forSigning, CipherParameters params) {
        if (!forSigning) {
            throw new IllegalStateException("RemoteRSADigestSigner only signs");
        }
        rsa.init(true, params);
        // Drops any data hashed before init, so the signature covers only what is fed in
        // afterwards.
        reset();
    }

    @Override
    public void update(byte input) {
        digest.update(input);
    }

    @Override
    public void update(byte[] input, int inOff, int length) {
        digest.update(input, inOff, length);
    }

    @Override
    public byte[] generateSignature() throws CryptoException {
        byte[] hash = new byte[digest.getDigestSize()];
        // doFinal also resets the digest, so the signer can take the next message without an
        // explicit reset.
        digest.doFinal(hash, 0);
        try {
            // Example: for SHA-256 the finder maps the digest name to its OID, and the DigestInfo
            // holds that OID with NULL parameters plus the 32-byte hash, 51 bytes in DER.
            byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(
                    new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithmName()).getAlgorithm(), DERNull.INSTANCE), hash)
                    .getEncoded(ASN1Encoding.DER);
            return rsa.processBlock(digestInfo, 0, digestInfo.length);
        } catch (IOException e) {
            throw new CryptoException("unable to encode signature: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean verifySignature(byte[] signature) {
        throw new IllegalStateException("RemoteRSADigestSigner only signs");
    }

    @Override
    public void reset() {
        digest.reset();
    }
}
