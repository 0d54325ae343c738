/*
 * Lets the S/MIME library search a certificate store of the key store service through
 * CertificateSource and CertificateStore. Each search turns the selector into a FilterInfo the
 * service can apply, fetches the encoded matches, decodes them and then applies the selector again
 * locally. Listing all certificates, testing for one given certificate and asking for a chosen
 * certificate all go through the same remote store. Service errors go through
 * rethrowAsIllegalState, and decoding errors become IllegalStateException.
 */
package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.securephone.remote.client.RemoteCertStore;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.filter.EmailAddressFilterInfo;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.filter.GivenCertificateFilterInfo;
import pl.meldetro.smimelib.crypto.CertificateSource;
import pl.meldetro.smimelib.crypto.CertificateStore;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;
import pl.meldetro.smimelib.smime.CertificateCache;

/**
 * A certificate store of the key store service, as the S/MIME library searches it. A selector is
 * sent as the filter it stands for; one the service cannot take is applied here to all the
 * certificates.
 */
abstract class RemoteCertStoreWrapper implements CertificateSource, CertificateStore {
    private final RemoteCertStore store;

    RemoteCertStoreWrapper(RemoteCertStore store) {
        this.store = store;
    }

    /**
     * A FilterInfoSelector gives its own filter, a CertSelector on a String gives an email filter,
     * and one on a certificate gives a given-certificate filter. Anything else, including null,
     * gives null, leaving the service without a filter and the narrowing to getMatches.
     */
    static FilterInfo filterOf(Selector selector) throws IOException {
        if (selector instanceof FilterInfoSelector) {
            return ((FilterInfoSelector) selector).getFilterInfo();
        }
        if (selector instanceof CertSelector) {
            Object criteria = ((CertSelector) selector).getCriteria();
            if (criteria instanceof String) {
                return new EmailAddressFilterInfo((String) criteria);
            }
            if (criteria instanceof X509CertificateHolder) {
                return new GivenCertificateFilterInfo(((X509CertificateHolder) criteria).getEncoded());
            }
        }
        return null;
    }

    @Override
    public Collection getMatches(Selector selector) {
        List<X509CertificateHolder> result = new ArrayList<X509CertificateHolder>();
        try {
            for (byte[] encoded : store.listCertificates(filterOf(selector))) {
                X509CertificateHolder certificate = new X509CertificateHolder(encoded);
                // The selector is applied again to each returned certificate, so a selector the
                // service could not take still narrows the result here; a null selector keeps
                // everything.
                if (selector == null || selector.match(certificate)) {
                    result.add(certificate);
                }
            }
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Override
    public Collection findCertificates(Selector selector) {
        return getMatches(selector);
    }

    @Override
    public X509CertificateHolder[] getCertificates() {
        // A null selector maps to a null filter and skips the local check, so this returns
        // whatever the service lists without a filter.
        Collection all = getMatches(null);
        return (X509CertificateHolder[]) all.toArray(new X509CertificateHolder[all.size()]);
    }

    @Override
    public boolean matchesCertificate(X509CertificateHolder certificate) {
        try {
            // A given-certificate filter lets the service do the comparing, and the same
            // FilterInfoSelector then confirms each match locally.
            return !getMatches(new FilterInfoSelector(new GivenCertificateFilterInfo(certificate.getEncoded()))).isEmpty();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public X509CertificateHolder selectCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context) {
        try {
            // The cache's earlier choices travel as a ChosenCertificatesInfo and the selection
            // context as an int; a null cache sends null.
            byte[] chosen = store.getChosenCertificate(filterOf(selector),
                    certificateCache != null ? RemoteSmimelibUtils.toChosenCertificatesInfo(certificateCache) : null,
                    RemoteSmimelibUtils.certSelectionContextToInt(context));
            // A null answer means the service chose no certificate.
            return chosen != null ? new X509CertificateHolder(chosen) : null;
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
