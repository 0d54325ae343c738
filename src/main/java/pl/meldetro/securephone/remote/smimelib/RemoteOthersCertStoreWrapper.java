/*
 * Adapts a RemoteOthersCertStore to the library's CertificateChecker: certificates travel as their
 * DER encoding, and S/MIME capabilities and encryption-key preferences are turned into bytes by
 * RemoteSmimelibUtils before the service stores them. Searching is inherited from
 * RemoteCertStoreWrapper, which gets the same store through super. Methods whose interface
 * declares no checked exception report failures as IllegalStateException; the two store methods
 * wrap both service and encoding errors in CertStoreException.
 */
package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;

import pl.meldetro.securephone.remote.client.RemoteOthersCertStore;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.smimelib.crypto.CertStoreException;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.crypto.EncryptionKeyPreference;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;

/**
 * Other people's certificates held by the key store service, with what their signed messages
 * told about them.
 */
public class RemoteOthersCertStoreWrapper extends RemoteCertStoreWrapper implements CertificateChecker {
    private final RemoteOthersCertStore store;

    public RemoteOthersCertStoreWrapper(RemoteOthersCertStore store) {
        super(store);
        // The same object passed to super, kept with its own type for the calls only
        // RemoteOthersCertStore offers.
        this.store = store;
    }

    @Override
    public void addCertificate(X509CertificateHolder certificate) {
        try {
            store.addCertificate(certificate.getEncoded());
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the stored capabilities, or null if none were stored
     */
    @Override
    public SmimeCapabilities getCapabilities(X509CertificateHolder certificate) {
        try {
            byte[] capabilities = store.getCapabilities(certificate.getEncoded());
            // Decoding uses deserializeSmimeInt and storing uses serializeSmimeInt, so the two
            // helpers must agree on the byte format.
            return capabilities != null ? RemoteSmimelibUtils.deserializeSmimeInt(capabilities) : null;
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void storeSmimeCapabilities(X509CertificateHolder certificate, SmimeCapabilities capabilities) throws CertStoreException {
        try {
            // The certificate's DER encoding is the key that getCapabilities later looks up with,
            // so the same certificate must be given both times.
            store.storeSmimeCapabilities(certificate.getEncoded(), RemoteSmimelibUtils.serializeSmimeInt(capabilities));
        } catch (SecurePhoneException e) {
            throw new CertStoreException(e.getMessage(), e);
        } catch (IOException e) {
            throw new CertStoreException(e.getMessage(), e);
        }
    }

    @Override
    public void storeEncryptionKeyPreference(String email, EncryptionKeyPreference preference) throws CertStoreException {
        try {
            // Preferences are keyed by e-mail address, not by certificate; no certificate is
            // encoded here, so only the service can fail.
            store.storeEncryptionKeyPreference(email, RemoteSmimelibUtils.getPreferenceBytes(preference));
        } catch (SecurePhoneException e) {
            throw new CertStoreException(e.getMessage(), e);
        }
    }
}
