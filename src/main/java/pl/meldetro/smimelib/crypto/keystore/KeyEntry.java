/*
 * A key holder that both signs and unwraps content keys. The default methods derive the e-mail
 * address and the encoded certificate from getCertificate, so an implementation only needs to
 * supply the certificate and the two operations.
 */
package pl.meldetro.smimelib.crypto.keystore;

import java.io.IOException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.AsymmetricKeyUnwrapper;
import org.bouncycastle.operator.ContentSigner;

import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;

import pl.meldetro.smimelib.crypto.exception.KeySlotException;

/**
 * A private key with its certificate: signs, and unwraps content keys sent to it.
 */
public interface KeyEntry {

    X509CertificateHolder getCertificate() throws CryptoEngineException;

    ContentSigner createContentSigner(AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier digestAlgorithm)
            throws KeySlotException, CryptoEngineException;

    AsymmetricKeyUnwrapper createDecryptor(AlgorithmIdentifier keyEncryptionAlgorithm) throws CryptoEngineException;

    /**
     * Any CryptoEngineException from getCertificate, such as an empty slot, reaches the caller
     * unchanged.
     */
    default String getEmail() throws CryptoEngineException {
        return CertificateUtils.getEmail(getCertificate());
    }

    default byte[] getEncodedCertificate() throws CryptoEngineException {
        try {
            // An encoding failure is rethrown as CryptoEngineException, keeping the IOException as
            // its cause.
            return getCertificate().getEncoded();
        } catch (IOException e) {
            throw new CryptoEngineException(e.getMessage(), e);
        }
    }
}
