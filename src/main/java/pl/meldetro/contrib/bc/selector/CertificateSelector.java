/*
 * Selects exactly the certificate it was built with; that certificate is also its criteria.
 */
package pl.meldetro.contrib.bc.selector;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Matches one given certificate.
 */
public class CertificateSelector extends CertSelector {
    private final X509CertificateHolder certificate;

    public CertificateSelector(X509CertificateHolder certificate) {
        this.certificate = certificate;
    }

    @Override
    public Object getCriteria() {
        return certificate;
    }

    public boolean match(Object obj) {
        // Uses the holder's equals, so null or any object that is not a holder gives false.
        return certificate.equals(obj);
    }
}
