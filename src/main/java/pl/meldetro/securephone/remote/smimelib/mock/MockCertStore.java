/*
 * Gives the store interfaces an empty store for when the key store service is not connected: every
 * search returns an empty collection or array, no certificate matches and none is selected.
 * Subclasses add the interface each kind of store needs and inherit these answers, so callers get
 * ordinary empty results instead of errors.
 */
package pl.meldetro.securephone.remote.smimelib.mock;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

import java.util.Collection;
import java.util.Collections;

import pl.meldetro.contrib.bc.selector.CertSelector;
import pl.meldetro.smimelib.crypto.CertificateSource;
import pl.meldetro.smimelib.crypto.CertificateStore;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;
import pl.meldetro.smimelib.smime.CertificateCache;

/**
 * Stands for a store of the key store service while it is not connected: it holds nothing.
 */
abstract class MockCertStore implements CertificateSource, CertificateStore {

    @Override
    public Collection getMatches(Selector selector) {
        // Collections.emptyList is shared and immutable, so callers must not add to the returned
        // collection.
        return Collections.emptyList();
    }

    @Override
    public Collection findCertificates(Selector selector) {
        return Collections.emptyList();
    }

    @Override
    public X509CertificateHolder[] getCertificates() {
        return new X509CertificateHolder[0];
    }

    @Override
    public boolean matchesCertificate(X509CertificateHolder certificate) {
        return false;
    }

    @Override
    public X509CertificateHolder selectCertificate(CertSelector selector, CertificateCache certificateCache, CertSelectionContext context) {
        return null;
    }
}
