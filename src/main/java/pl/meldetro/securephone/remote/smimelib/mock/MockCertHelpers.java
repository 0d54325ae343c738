package pl.meldetro.securephone.remote.smimelib.mock;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.crypto.AbstractChainBuilder;
import pl.meldetro.smimelib.crypto.certbase.CertificateRepository;

/**
 * Chain building while the key store service is not connected: no issuer is remembered.
 */
public class MockCertHelpers extends AbstractChainBuilder {

    public MockCertHelpers() {
        super(new CertificateRepository() {
            @Override
            public void saveIssuer(X509CertificateHolder child, X509CertificateHolder issuer) {
            }

            @Override
            public X509CertificateHolder findIssuer(X509CertificateHolder child) {
                return null;
            }
        });
    }
}
