package pl.meldetro.smimelib.crypto.keystore;

/**
 * Makes the slot key stores of one kind of slot.
 */
public interface KeyStoreProvider {
}
