package pl.meldetro.smimelib.crypto.cert;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Chooses the key slot by its unique name.
 */
public class CertificateAlias implements KeySlotStrategy {
    private final String slotName;

    public CertificateAlias(String slotName) {
        this.slotName = slotName;
    }

    public String getSlotName() {
        return slotName;
    }

    /** The slot's certificate alone does not name the slot. */
    public boolean matches(X509CertificateHolder slotCertificate) {
        return false;
    }

    @Override
    public boolean matchesSlot(String name, X509CertificateHolder slotCertificate) {
        return slotName.equals(name);
    }
}
