package pl.meldetro.securephone.remote.smimelib.mock;

import pl.meldetro.smimelib.crypto.cert.KeySlotStrategy;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreAccess;

/**
 * The own key store while the key store service is not connected: no keys.
 */
public class MockOwnKeyStore extends MockCertStore implements KeyStoreAccess {

    @Override
    public KeyEntry findKey(KeySlotStrategy strategy) {
        return null;
    }
}
