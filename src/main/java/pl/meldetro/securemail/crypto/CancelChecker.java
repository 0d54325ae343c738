/*
 * Polled by the crypto code; true makes cancellable writes fail and stops encrypted results being
 * applied.
 */
package pl.meldetro.securemail.crypto;

public interface CancelChecker {
    public boolean isCancelled();
}
