package pl.meldetro.securephone.remote.smimelib.mock;

import pl.meldetro.smimelib.crypto.TrustedCertStore;

/**
 * Trusted roots while the key store service is not connected: none.
 */
public class MockRootCertStore extends MockCertStore implements TrustedCertStore {
}
