package pl.meldetro.securephone.remote.smimelib;

import pl.meldetro.securephone.remote.client.RemoteRootCertStore;
import pl.meldetro.smimelib.crypto.TrustedCertStore;

/**
 * The roots the platform trusts (for servers), as the key store service reads them.
 */
public class RemoteServersCertStoreWrapper extends RemoteCertStoreWrapper implements TrustedCertStore {

    public RemoteServersCertStoreWrapper(RemoteRootCertStore store) {
        super(store);
    }
}
