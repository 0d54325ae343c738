package pl.meldetro.smimelib.crypto.cert;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Tells which key slot to use, by the certificate the slot holds.
 */
public interface KeySlotStrategy {

    boolean matches(X509CertificateHolder slotCertificate);

    /**
     * Whether the slot of this name, holding this certificate, is the one; by its certificate
     * unless a strategy knows slots by name.
     */
    default boolean matchesSlot(String slotName, X509CertificateHolder slotCertificate) {
        return matches(slotCertificate);
    }

}
