package pl.meldetro.smimelib.crypto.cert;

/**
 * A key slot choice made from a certificate query (address, certificate or recipient id).
 */
public interface CertificateQuery extends KeySlotStrategy {
}
