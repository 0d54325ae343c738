/*
 * Serves one slot of a SlotKeystore to remote clients over the IRemoteKeySlot binder interface.
 * Each call reads the slot or its certificate anew through the keystore. Failures are reported by
 * filling the caller's ExceptionInfo and returning null or false instead of throwing. Raw RSA
 * private key operations, the encoded certificate, the public modulus and exponent, names from the
 * subject, and key removal all go through that one keystore. Only a SoftwareSlot allows the key
 * operation and key removal.
 */
package pl.meldetro.securephone.remote.service;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.util.Arrays;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteKeySlot;
import pl.meldetro.securephone.remote.PublicKeyInfo;
import pl.meldetro.securephone.remote.client.AuthCallback;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreType;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * A key slot of the key store service. The private key never leaves it: clients send RSA blocks
 * they padded themselves (see RemoteRSAEngine) and get the private key operation's result.
 */
class KeySlotEndpoint extends IRemoteKeySlot.Stub {
    /**
     * The keystore every method reads its slot and certificate from; it is never replaced, so an
     * endpoint stays bound to one slot for its life.
     */
    private final SlotKeystore keystore;

    KeySlotEndpoint(SlotKeystore keystore) {
        this.keystore = keystore;
    }

    /**
     * Runs the raw RSA private key operation on block with the slot's key and applies no padding,
     * so padding and unpadding are the client's job. Decrypt and encrypt both end here, since with
     * raw RSA decrypting and signing are the same private exponentiation.
     */
    private byte[] privateKeyOperation(byte[] block, ExceptionInfo exceptionInfo) {
        try {
            // The result is not used; any exception from reading the certificate ends the
            // operation before the key is opened.
            keystore.getCertificate();
            if (!(keystore.getSlot() instanceof SoftwareSlot)) {
                throw new CryptoEngineException("Slot " + keystore.getSlot().getName() + " offers no private key operation");
            }
            // RSABlindedEngine masks the private exponentiation with a fresh random blinding value
            // when given a CRT private key; init with false selects the private key direction.
            org.bouncycastle.crypto.engines.RSABlindedEngine engine = new org.bouncycastle.crypto.engines.RSABlindedEngine();
            engine.init(false, ((SoftwareSlot) keystore.getSlot()).openKey());
            // processBlock rejects a block longer than the modulus allows, or one whose value is
            // not below the modulus; the catch below turns that into an ExceptionInfo error.
            return engine.processBlock(block, 0, block.length);
        } catch (CryptoEngineException e) {
            exceptionInfo.setError(e.getMessage(), e);
        } catch (Exception e) {
            // Library errors pass through with their own message, and any other exception is
            // wrapped. As a result, the cause the client sees is a CryptoEngineException in both
            // cases.
            exceptionInfo.setError(e.getMessage(), new CryptoEngineException(e.getMessage(), e));
        }
        // Reached only after an error; null tells the client to read exceptionInfo.
        return null;
    }

    @Override
    public byte[] decrypt(byte[] ciphertext, AuthCallback callback, ExceptionInfo exceptionInfo) {
        return privateKeyOperation(ciphertext, exceptionInfo);
    }

    @Override
    public byte[] encrypt(byte[] plaintext, AuthCallback callback, ExceptionInfo exceptionInfo) {
        // Same private key operation as decrypt: producing a signature over a block the client
        // padded is the private exponentiation too.
        return privateKeyOperation(plaintext, exceptionInfo);
    }

    /**
     * @return the slot's certificate, encoded
     */
    @Override
    public byte[] getKeyData(ExceptionInfo exceptionInfo) {
        try {
            // Any exception, including one from a null certificate, ends in the catch with a null
            // result.
            return keystore.getCertificate().getEncoded();
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Key blobs are objects on a card; a software slot has none.
     */
    @Override
    public byte[] getKeyBlob(short oid, ExceptionInfo exceptionInfo) {
        // Always fails; the error has no cause and the oid only goes into the message, so oid 5
        // yields a message ending in "holds no key blob 5".
        exceptionInfo.setError("Slot " + keystore.getSlot().getName() + " holds no key blob " + oid, null);
        return null;
    }

    @Override
    public PublicKeyInfo getPublicKeyInfo(ExceptionInfo exceptionInfo) {
        try {
            // PublicKeyFactory decodes the certificate's SubjectPublicKeyInfo into key parameters.
            // The cast assumes RSA, so a non-RSA key raises ClassCastException, which is reported
            // like any other error.
            RSAKeyParameters key = (RSAKeyParameters) PublicKeyFactory.createKey(keystore.getCertificate().getSubjectPublicKeyInfo());
            return new PublicKeyInfo(key.getModulus(), key.getExponent());
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public String getAlias(ExceptionInfo exceptionInfo) {
        // Same value as getSlotName; nothing is caught here, so an exception from the slot reaches
        // the binder instead of exceptionInfo.
        return keystore.getSlot().getName();
    }

    /**
     * @return the common name the slot's certificate was issued to
     */
    @Override
    public String getLabel(ExceptionInfo exceptionInfo) {
        try {
            X509CertificateHolder certificate = keystore.getCertificate();
            // Takes the subject's first CN RDN and its first attribute value. A subject without a
            // CN gives an empty array, and the index error is reported through the catch.
            // valueToString escapes special characters, so a comma inside the name comes back
            // preceded by a backslash.
            return IETFUtils.valueToString(certificate.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public String getSubject(ExceptionInfo exceptionInfo) {
        try {
            // X500Name.toString renders every RDN in encoded order in the BouncyCastle default
            // style, such as CN=...,O=....
            return keystore.getCertificate().getSubject().toString();
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @param data a certificate id (see CertIdSelector)
     * @return true if the slot holds the key of that certificate
     */
    @Override
    public boolean verify(byte[] data, ExceptionInfo exceptionInfo) {
        try {
            // The comparison is byte for byte. A null data or a different id gives false with no
            // error set; only a failure to read the certificate sets one.
            return Arrays.equals(CertIdSelector.getCertId(keystore.getCertificate()), data);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Removes the key (and its certificate) if it is the one the certificate id names.
     */
    @Override
    public void deleteKey(byte[] data, AuthCallback callback, ExceptionInfo exceptionInfo) {
        // verify sets exceptionInfo only when reading the certificate fails. For that reason the
        // else branch checks isError and adds its own message only for a plain mismatch, keeping
        // the earlier error.
        if (verify(data, exceptionInfo)) {
            // setKey(null, null) empties a software slot; any other slot kind is left untouched
            // and reported as an error.
            if (keystore.getSlot() instanceof SoftwareSlot) {
                ((SoftwareSlot) keystore.getSlot()).setKey(null, null);
            } else {
                exceptionInfo.setError("Slot " + keystore.getSlot().getName() + " offers no key removal", null);
            }
        } else if (!exceptionInfo.isError()) {
            exceptionInfo.setError("Slot " + keystore.getSlot().getName() + " holds another key", null);
        }
    }

    @Override
    public String getSlotName(ExceptionInfo exceptionInfo) {
        return keystore.getSlot().getName();
    }

    @Override
    public String getFactoryName(ExceptionInfo exceptionInfo) {
        return factoryName(keystore);
    }

    /**
     * Static so OwnKeyStoreEndpoint can compare a filter's factory name without building an
     * endpoint. Any slot that is not a SoftwareSlot is named MICRO_SD, and a SoftwareSlot gives
     * the string SOFTWARE.
     */
    static String factoryName(SlotKeystore keystore) {
        return (keystore.getSlot() instanceof SoftwareSlot ? KeyStoreType.SOFTWARE : KeyStoreType.MICRO_SD).name();
    }
}
