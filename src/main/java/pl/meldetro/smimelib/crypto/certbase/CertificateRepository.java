/*
 * Records which certificate verified as the issuer of which; ChainValidator saves each link that
 * verifies.
 */
package pl.meldetro.smimelib.crypto.certbase;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Remembers which certificate issued which.
 */
public interface CertificateRepository {

    void saveIssuer(X509CertificateHolder child, X509CertificateHolder issuer);

    X509CertificateHolder findIssuer(X509CertificateHolder child);
}
