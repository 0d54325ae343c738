package pl.meldetro.contrib.bc.crypto.engines;

import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;

/**
 * Carries a CryptoEngineException through Bouncy Castle interfaces that declare no checked
 * exceptions.
 */
public class CryptoEngineRuntimeException extends RuntimeException {

    public CryptoEngineRuntimeException(CryptoEngineException wrapped) {
        super(wrapped.getMessage(), wrapped);
    }

    public CryptoEngineException getWrappedException() {
        return (CryptoEngineException) getCause();
    }
}
