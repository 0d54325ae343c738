/*
 * Forwards exactly as RemoteOthersCertStoreDelegate does; only its type differs, so it can be
 * given to RemoteRootCertStore.
 */
package pl.meldetro.securephone.remote.client;

import pl.meldetro.securephone.remote.IRemoteCertStore;

/*package-local*/ class RemoteRootCertStoreDelegate extends RemoteOthersCertStoreDelegate {

    public RemoteRootCertStoreDelegate(IRemoteCertStore store) {
        super(store);
    }
}
