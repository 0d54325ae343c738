package pl.meldetro.smimelib.crypto.keystore;

import pl.meldetro.smimelib.crypto.CertificateSource;
import pl.meldetro.smimelib.crypto.CertificateStore;
import pl.meldetro.smimelib.crypto.cert.KeySlotStrategy;

/**
 * The user's own keys, with their certificates.
 */
public interface KeyStoreAccess extends CertificateSource, CertificateStore {

    /**
     * The first key whose certificate the strategy accepts, or null.
     */
    KeyEntry findKey(KeySlotStrategy strategy);

    default KeyEntry findKeyEntry(KeySlotStrategy strategy) {
        return findKey(strategy);
    }

    default KeyEntry getEntry(KeySlotStrategy strategy) {
        return findKey(strategy);
    }

    default KeyEntry getKeyEntry(KeySlotStrategy strategy) {
        return findKey(strategy);
    }
}
