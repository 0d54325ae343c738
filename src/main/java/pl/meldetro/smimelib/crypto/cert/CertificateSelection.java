package pl.meldetro.smimelib.crypto.cert;

import java.util.Collection;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.smime.CertificateCache;

/**
 * Chooses one certificate among those a selector matched.
 */
public class CertificateSelection {

    /**
     * The certificate cached for the criteria (an e-mail address) wins when it matched. Otherwise
     * the one valid now, allowing the key usage of the context, that expires last; null if none.
     */
    public static X509CertificateHolder select(Collection matches, Object criteria, CertificateCache cache,
                                               CertSelectionContext context) {
        if (cache != null && criteria instanceof String) {
            X509CertificateHolder cached = cache.get((String) criteria);
            if (cached != null && matches.contains(cached)) {
                return cached;
            }
        }
        Date now = new Date();
        X509CertificateHolder best = null;
        for (Object match : matches) {
            if (!(match instanceof X509CertificateHolder)) {
                continue;
            }
            X509CertificateHolder cert = (X509CertificateHolder) match;
            if (!cert.isValidOn(now) || !CertificateUtils.allowsKeyUsage(cert, context.keyUsage)) {
                continue;
            }
            if (best == null || cert.getNotAfter().after(best.getNotAfter())) {
                best = cert;
            }
        }
        return best;
    }
}
