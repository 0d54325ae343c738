package pl.meldetro.smimelib.crypto.keystore;

/**
 * Kinds of slot a key can be kept in.
 */
public enum KeyStoreType {
    SOFTWARE,
    MICRO_SD
}
