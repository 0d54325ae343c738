/*
 * Holds certificates in chain order and, in toString, lists their subject names one per line.
 */
package pl.meldetro.smimelib.crypto.cert;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Certificates from the leaf to the last issuer found.
 */
public class CertificateChain {
    private final X509CertificateHolder[] certificates;

    public CertificateChain(X509CertificateHolder[] certificates) {
        // The array is kept as given, so later changes by the caller show through getCertificates.
        this.certificates = certificates;
    }

    public X509CertificateHolder[] getCertificates() {
        return certificates;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (X509CertificateHolder cert : certificates) {
            text.append(cert.getSubject()).append('\n');
        }
        return text.toString();
    }
}
