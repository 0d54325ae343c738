/*
 * Adapts a RemoteKeySlot to the library's KeyEntry, so signing and content-key unwrapping are done
 * by objects that call the slot instead of holding a private key. getCertificate parses the slot's
 * key data as an X.509 certificate. createContentSigner and createDecryptor both get RSA
 * parameters from keyParameters, built from the slot's public key, and hand them with the slot to
 * the remote builder or unwrapper. Service errors leave as the library's exceptions, so only
 * getSlotId lets a SecurePhoneException through.
 */
package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.AsymmetricKeyUnwrapper;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.IOException;
import java.security.interfaces.RSAPublicKey;

import pl.meldetro.securephone.remote.client.RemoteKeySlot;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.smimelib.bc.RemoteRSAContentSignerBuilder;
import pl.meldetro.securephone.remote.smimelib.bc.RemoteRSAKeyUnwrapper;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.exception.KeySlotException;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;

/**
 * A key held in a slot of the key store service: signs and unwraps content keys there; the key
 * never leaves the service.
 */
public class RemoteKeySlotWrapper implements KeyEntry {
    /**
     * The only state; each call asks the slot again, so nothing read from it is cached here.
     */
    private final RemoteKeySlot slot;

    public RemoteKeySlotWrapper(RemoteKeySlot slot) {
        this.slot = slot;
    }

    /**
     * @return the name of the slot, as the service's PIN cache knows it
     */
    public String getSlotId() throws SecurePhoneException {
        return slot.getSlotName();
    }

    @Override
    public X509CertificateHolder getCertificate() throws CryptoEngineException {
        try {
            // The key data must be a DER-encoded certificate; bytes that do not parse give an
            // IOException, wrapped just like a service failure.
            return new X509CertificateHolder(slot.getKeyData());
        } catch (SecurePhoneException e) {
            throw new CryptoEngineException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CryptoEngineException(e.getMessage(), e);
        }
    }

    @Override
    public ContentSigner createContentSigner(AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier digestAlgorithm)
            throws KeySlotException, CryptoEngineException {
        try {
            // keyParameters runs before the builder, so a failure to read the public key leaves as
            // CryptoEngineException, not KeySlotException.
            return new RemoteRSAContentSignerBuilder(signatureAlgorithm, digestAlgorithm, slot).build(keyParameters());
        } catch (OperatorCreationException e) {
            throw new KeySlotException(e.getMessage(), e);
        }
    }

    @Override
    public AsymmetricKeyUnwrapper createDecryptor(AlgorithmIdentifier keyEncryptionAlgorithm) throws CryptoEngineException {
        return new RemoteRSAKeyUnwrapper(keyEncryptionAlgorithm, keyParameters(), slot);
    }

    /**
     * The private key as far as it is known here: its modulus, which sets the block sizes.
     */
    private RSAKeyParameters keyParameters() throws CryptoEngineException {
        try {
            RSAPublicKey publicKey = slot.getPublicKey();
            // The private flag makes PKCS1Encoding treat the operation as a private-key one (block
            // type 1 padding when signing), although only public values are known.
            return new RSAKeyParameters(true, publicKey.getModulus(), publicKey.getPublicExponent());
        } catch (SecurePhoneException e) {
            throw new CryptoEngineException(e.getMessage(), e);
        }
    }
}
