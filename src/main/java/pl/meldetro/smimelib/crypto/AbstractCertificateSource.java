/*
 * Base for certificate sources. It tracks when the source was last refreshed, and it selects a
 * certificate by taking the Store matches for a selector and letting CertificateSelection pick one
 * using the selector criteria, cache and context.
 */
package pl.meldetro.smimelib.crypto;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;
import pl.meldetro.smimelib.crypto.cert.CertificateSelection;

public abstract class AbstractCertificateSource implements CertificateSource{
    /**
     * Starts at construction time; subclasses move it forward through refreshTimestamp.
     */
    private Date lastUpdated = new Date();

    protected void refreshTimestamp() {
        lastUpdated = new Date();
    }


    public final Date getLastUpdated() {
        return lastUpdated;
    }

    abstract protected boolean isCertificateAccepted(X509CertificateHolder certificate);

    @Override
    public X509CertificateHolder selectCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context) {
        return CertificateSelection.select(getMatches(selector), selector.getCriteria(), certificateCache, context);
    }
}
