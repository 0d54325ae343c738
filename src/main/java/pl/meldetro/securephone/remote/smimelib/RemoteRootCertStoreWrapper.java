package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securephone.remote.client.RemoteRootCertStore;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.smimelib.crypto.TrustedCertStore;

/**
 * The user's trusted roots held by the key store service.
 */
public class RemoteRootCertStoreWrapper extends RemoteCertStoreWrapper implements TrustedCertStore {
    private final RemoteRootCertStore store;

    public RemoteRootCertStoreWrapper(RemoteRootCertStore store) {
        super(store);
        this.store = store;
    }

    /**
     * Trusts one more root (a certificate import the user confirmed).
     */
    public void addCertificate(X509CertificateHolder certificate) throws Exception {
        try {
            store.addCertificate(certificate.getEncoded());
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
        }
    }
}
