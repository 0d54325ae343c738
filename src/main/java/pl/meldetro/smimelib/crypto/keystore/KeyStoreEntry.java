package pl.meldetro.smimelib.crypto.keystore;

/**
 * The key entry of one slot.
 */
public interface KeyStoreEntry extends KeyEntry {

    Slot getSlot();
}
