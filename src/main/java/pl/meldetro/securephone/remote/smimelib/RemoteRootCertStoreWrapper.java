package pl.meldetro.securephone.remote.smimelib;

import pl.meldetro.securephone.remote.client.RemoteRootCertStore;
import pl.meldetro.smimelib.crypto.TrustedCertStore;

/**
 * The user's trusted roots held by the key store service.
 */
public class RemoteRootCertStoreWrapper extends RemoteCertStoreWrapper implements TrustedCertStore {

    public RemoteRootCertStoreWrapper(RemoteRootCertStore store) {
        super(store);
    }
}
