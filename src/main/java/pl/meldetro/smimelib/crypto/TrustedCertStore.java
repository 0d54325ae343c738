package pl.meldetro.smimelib.crypto;

/**
 * The store of trusted (root) certificates.
 */
public interface TrustedCertStore extends CertificateStore {
}
