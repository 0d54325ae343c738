package pl.meldetro.smimelib.crypto;

/**
 * Checks signatures for the library.
 */
public interface SignatureChecker {
}
