package pl.meldetro.smimelib.crypto.keystore;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;

/**
 * Tells whether a slot key store of this device can no longer be read.
 */
public class KeyStoreChecker {

    public static boolean isCorrupted() {
        KeyStoreManager manager = SmimeLibrary.getKeyStoreManager();
        if (manager == null) {
            return false;
        }
        for (SlotKeystore keystore : manager.getKeystores()) {
            try {
                keystore.getInitializationState();
            } catch (CryptoEngineException e) {
                return true;
            }
        }
        return false;
    }
}
