package pl.meldetro.smimelib.crypto.cert;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Tells which key slot to use, by the certificate the slot holds.
 */
public interface KeySlotStrategy {

    boolean matches(X509CertificateHolder slotCertificate);
}
