package pl.meldetro.securephone.remote;

/**
 * What a key store service hands to the clients that bind it.
 */
public abstract class RemoteEndpoint extends ISecurePhoneService.Stub {
}
