package pl.meldetro.securephone.android.activity.certmanager;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * A slot by its name, with the certificate it holds (null while it holds none).
 */
public class CertificateSlot {

    private final String slotName;
    private final X509CertificateHolder certificateHolder;

    public CertificateSlot(String slotName, X509CertificateHolder certificateHolder) {
        this.slotName = slotName;
        this.certificateHolder = certificateHolder;
    }

    public String getSlotName() {
        return slotName;
    }

    public X509CertificateHolder getCertificateHolder() {
        return certificateHolder;
    }
}
