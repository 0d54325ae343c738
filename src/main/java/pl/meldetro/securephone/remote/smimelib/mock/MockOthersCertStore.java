/*
 * Implements CertificateChecker on top of MockCertStore's empty store: reads answer as if nothing
 * were known, and every write fails. addCertificate throws an unchecked IllegalStateException,
 * while the two store methods throw the declared CertStoreException, the same exception types the
 * remote wrapper uses for these calls.
 */
package pl.meldetro.securephone.remote.smimelib.mock;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.crypto.CertStoreException;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.crypto.EncryptionKeyPreference;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;

/**
 * Other people's certificates while the key store service is not connected: none, and nothing
 * can be stored.
 */
public class MockOthersCertStore extends MockCertStore implements CertificateChecker {

    @Override
    public void addCertificate(X509CertificateHolder certificate) {
        throw new IllegalStateException("SecurePhoneService is not connected");
    }

    @Override
    public SmimeCapabilities getCapabilities(X509CertificateHolder certificate) {
        // null is also what the remote wrapper returns for a certificate with no stored
        // capabilities, so callers treat both alike.
        return null;
    }

    @Override
    public void storeSmimeCapabilities(X509CertificateHolder certificate, SmimeCapabilities capabilities) throws CertStoreException {
        throw new CertStoreException("SecurePhoneService is not connected");
    }

    @Override
    public void storeEncryptionKeyPreference(String email, EncryptionKeyPreference preference) throws CertStoreException {
        throw new CertStoreException("SecurePhoneService is not connected");
    }
}
