package pl.meldetro.smimelib.crypto.keystore;

/**
 * Asks the user for the PIN of a slot (the key store service side has one).
 */
public interface PinCodeProvider {
}
