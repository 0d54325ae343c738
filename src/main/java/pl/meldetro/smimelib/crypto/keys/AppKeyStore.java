package pl.meldetro.smimelib.crypto.keys;

/**
 * The application's own key, used to sign requests to the certificate and licence servers.
 */
public interface AppKeyStore {

    /**
     * The application certificate, encoded.
     */
    byte[] getCertificate();

    /**
     * Signs the certificate chain bytes followed by the data.
     */
    byte[] sign(byte[] certChain, byte[] data);

    default byte[] getApplicationCertificate() {
        return getCertificate();
    }
}
