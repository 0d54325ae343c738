/*
 * Adapts a software slot to KeyEntry. Both operations first require the slot to hold a
 * certificate, then take the private key through openKey, which refuses a locked slot and may lock
 * it again after use.
 */
package pl.meldetro.smimelib.crypto.keystore;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.operator.AsymmetricKeyUnwrapper;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;

import pl.meldetro.contrib.bc.operator.unwrap.BaseAsymmetricKeyUnwrapper;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.exception.KeySlotException;

/**
 * The key entry of a software slot: RSA signing and key unwrapping with the slot's key.
 */
public class SlotKeystore implements KeyStoreEntry {
    private final SoftwareSlot slot;

    public SlotKeystore(SoftwareSlot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    /**
     * The slot's certificate, or null while the slot holds no key.
     */
    public X509CertificateHolder getInitializationState() throws CryptoEngineException {
        return slot.getCertificate();
    }

    public X509CertificateHolder getCertificate() throws CryptoEngineException {
        if (slot.getCertificate() == null) {
            throw new CryptoEngineException("Slot " + slot.getName() + " holds no key");
        }
        return slot.getCertificate();
    }

    public ContentSigner createContentSigner(AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier digestAlgorithm)
            throws KeySlotException, CryptoEngineException {
        // Called for its check only: an empty slot fails with CryptoEngineException before any key
        // is opened.
        getCertificate();
        try {
            // A locked slot makes openKey throw KeySlotException, which passes straight through.
            return new BcRSAContentSignerBuilder(signatureAlgorithm, digestAlgorithm).build(slot.openKey());
        } catch (OperatorCreationException e) {
            throw new KeySlotException(e.getMessage(), e);
        }
    }

    public AsymmetricKeyUnwrapper createDecryptor(AlgorithmIdentifier keyEncryptionAlgorithm) throws CryptoEngineException {
        getCertificate();
        AsymmetricKeyParameter key;
        try {
            key = slot.openKey();
        } catch (KeySlotException e) {
            throw new CryptoEngineException(e.getMessage(), e);
        }
        return new BaseAsymmetricKeyUnwrapper(keyEncryptionAlgorithm, key) {
            @Override
            protected AsymmetricBlockCipher createAsymmetricUnwrapper(ASN1ObjectIdentifier algorithm) {
                // PKCS#1 v1.5 over blinded RSA is used whatever algorithm is passed in.
                return new PKCS1Encoding(new RSABlindedEngine());
            }
        };
    }
}
