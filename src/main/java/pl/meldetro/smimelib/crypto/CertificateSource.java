/*
 * Bouncy Castle Store of certificates that can also pick one certificate for a selector, test
 * membership and list every certificate it holds.
 */
package pl.meldetro.smimelib.crypto;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;

public interface CertificateSource extends org.bouncycastle.util.Store {
    public X509CertificateHolder selectCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context);

    public boolean matchesCertificate(X509CertificateHolder certificate);

    public X509CertificateHolder[] getCertificates();
}
