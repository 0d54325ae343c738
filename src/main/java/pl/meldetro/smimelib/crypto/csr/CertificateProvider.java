package pl.meldetro.smimelib.crypto.csr;

/**
 * A certificate authority the application can request certificates from.
 */
public interface CertificateProvider {

    String getId();
}
