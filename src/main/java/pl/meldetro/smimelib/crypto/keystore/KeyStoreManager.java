/*
 * Holds the device's slot key stores and searches them for keys and certificates. Each search
 * works on a copy of the list, taken under the lock. A slot whose getInitializationState gives
 * null or throws is skipped, so searches return only slots that hold a readable key.
 */
package pl.meldetro.smimelib.crypto.keystore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

import pl.meldetro.smimelib.crypto.AbstractCertificateSource;
import pl.meldetro.smimelib.crypto.cert.KeySlotStrategy;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;

/**
 * The slot key stores of this device; answers key and certificate searches over all of them.
 */
public class KeyStoreManager extends AbstractCertificateSource implements KeyStoreAccess {
    /**
     * Guarded by this object's lock; only addKeystore and getKeystores touch it directly.
     */
    private final List<SlotKeystore> keystores = new ArrayList<SlotKeystore>();

    public synchronized void addKeystore(SlotKeystore keystore) {
        keystores.add(keystore);
        // The inherited refreshTimestamp is called after each addition.
        refreshTimestamp();
    }

    public synchronized List<SlotKeystore> getKeystores() {
        // A copy, so callers can iterate without holding the lock while slots are added.
        return new ArrayList<SlotKeystore>(keystores);
    }

    /**
     * Returns the first slot, in the order added, whose certificate the strategy accepts with the
     * slot's name; returns null when none matches.
     */
    public KeyEntry findKey(KeySlotStrategy strategy) {
        for (SlotKeystore keystore : getKeystores()) {
            try {
                X509CertificateHolder cert = keystore.getInitializationState();
                if (cert != null && strategy.matchesSlot(keystore.getSlot().getName(), cert)) {
                    return keystore;
                }
            } catch (CryptoEngineException e) {
                // a slot that cannot be read holds no usable key
            }
        }
        return null;
    }

    public X509CertificateHolder[] getCertificates() {
        List<X509CertificateHolder> result = new ArrayList<X509CertificateHolder>();
        for (SlotKeystore keystore : getKeystores()) {
            try {
                // A slot with no key gives a null certificate and is left out.
                if (keystore.getInitializationState() != null) {
                    result.add(keystore.getInitializationState());
                }
            } catch (CryptoEngineException e) {
                // unreadable slots are left out
            }
        }
        return result.toArray(new X509CertificateHolder[result.size()]);
    }

    public Collection getMatches(Selector selector) {
        List result = new ArrayList();
        for (X509CertificateHolder cert : getCertificates()) {
            // A null selector matches every certificate, which matchesCertificate uses to get them
            // all.
            if (selector == null || selector.match(cert)) {
                result.add(cert);
            }
        }
        return result;
    }

    public Collection findCertificates(Selector selector) {
        return getMatches(selector);
    }

    public boolean matchesCertificate(X509CertificateHolder certificate) {
        return getMatches(null).contains(certificate);
    }

    @Override
    protected boolean isCertificateAccepted(X509CertificateHolder certificate) {
        return true;
    }
}
