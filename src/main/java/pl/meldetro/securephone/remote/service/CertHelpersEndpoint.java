/*
 * Answers IRemoteCertHelpers calls by keeping issuer links as attributes of the given
 * CertStoreEndpoint, keyed by "issuer:" plus the SHA-1 hex of the child certificate's encoding;
 * any failure is set on the caller's ExceptionInfo.
 */
package pl.meldetro.securephone.remote.service;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertHelpers;

/**
 * Remembers which certificate issued which, beside the other people's certificates.
 */
class CertHelpersEndpoint extends IRemoteCertHelpers.Stub {
    private final CertStoreEndpoint store;

    CertHelpersEndpoint(CertStoreEndpoint store) {
        this.store = store;
    }

    @Override
    public void saveIssuer(byte[] child, byte[] issuer, ExceptionInfo exceptionInfo) {
        try {
            // If the store has no file, storeAttribute throws IllegalStateException, and that
            // comes back to the caller as an error.
            store.storeAttribute(CertStoreEndpoint.certificateKey("issuer:", child), issuer);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
    }

    @Override
    public byte[] findIssuer(byte[] child, ExceptionInfo exceptionInfo) {
        try {
            // Gives null when no issuer was saved for this child's bytes.
            return store.getAttributes().get(CertStoreEndpoint.certificateKey("issuer:", child));
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }
}
