package pl.meldetro.securephone.remote.client;

/**
 * Thrown by SecurePhoneClient calls made while the key store service is not connected.
 */
public class ClientNotConnectedException extends IllegalStateException {

    public ClientNotConnectedException() {
        super("Not connected to SecurePhoneService");
    }
}
