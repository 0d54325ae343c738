package pl.meldetro.securephone.remote.client;

/**
 * Trusted root certificates held by the key store service (the user's or the system's).
 */
public class RemoteRootCertStore extends RemoteOthersCertStore {

    public RemoteRootCertStore(RemoteRootCertStoreDelegate delegate) {
        super(delegate);
    }
}
