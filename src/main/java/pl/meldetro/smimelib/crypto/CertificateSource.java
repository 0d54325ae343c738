package pl.meldetro.smimelib.crypto;

import lib.org.bouncycastle.cert.b;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;

/**
 * Certificate source that can pick one certificate, test whether it holds a given one, and list
 * all of them.
 */
public interface CertificateSource extends lib.org.bouncycastle.util.g {
    public b selectCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context);

    public boolean matchesCertificate(b certificate);

    public b[] getCertificates();
}
