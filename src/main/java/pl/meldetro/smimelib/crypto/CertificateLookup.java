/*
 * Searches several certificate stores of the registered provider in a fixed order and returns the
 * first non-empty result. A store later in the order is consulted only when every earlier one
 * found nothing.
 */
package pl.meldetro.smimelib.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.StoreException;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;

public class CertificateLookup {
    public static java.util.Collection findCertificatesPrimaryFirst(org.bouncycastle.util.Selector certSelector) throws StoreException {
        java.util.Collection localCertificates = SmimeLibrary.getCertificateChecker().findCertificates(certSelector);
        if (localCertificates.isEmpty()) {
            // Order is checker, key store, certificate store; an empty result from all three is
            // returned as is.
            localCertificates = SmimeLibrary.getKeyStore().findCertificates(certSelector);
        }

        if (localCertificates.isEmpty())
            localCertificates = SmimeLibrary.getCertificateStore().findCertificates(certSelector);
        return localCertificates;
    }

    public static java.util.Collection findCertificatesSecondaryFirst(org.bouncycastle.util.Selector certSelector) throws StoreException {
        java.util.Collection localCertificates = SmimeLibrary.getKeyStore().findCertificates(certSelector);
        // Key store first, then checker; the certificate store is not searched here.
        if (localCertificates.isEmpty())
            localCertificates = SmimeLibrary.getCertificateChecker().findCertificates(certSelector);
        return localCertificates;
    }

    public static X509CertificateHolder findCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context) {
        X509CertificateHolder certificate = SmimeLibrary.getKeyStore().selectCertificate(selector, certificateCache, context);
        // A null from the key store falls through to the checker; null is returned when neither
        // selects a certificate.
        if (certificate == null)
            certificate = SmimeLibrary.getCertificateChecker().selectCertificate(selector, certificateCache, context);
        return certificate;
    }
}
