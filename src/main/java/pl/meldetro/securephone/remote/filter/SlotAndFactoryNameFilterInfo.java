package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * A key slot named by its slot name and the name of the factory (key store kind) holding it.
 */
public class SlotAndFactoryNameFilterInfo extends FilterInfo {
    private final String slotName;
    private final String factoryName;

    public SlotAndFactoryNameFilterInfo(String slotName, String factoryName) {
        this.slotName = slotName;
        this.factoryName = factoryName;
    }

    public String getSlotName() {
        return slotName;
    }

    public String getFactoryName() {
        return factoryName;
    }

    /**
     * Names a slot, not a certificate: no certificate matches.
     */
    @Override
    public boolean matches(X509CertificateHolder certificate) {
        return false;
    }

    @Override
    int getKind() {
        return SLOT_AND_FACTORY_NAME;
    }

    @Override
    void writeFields(Parcel out) {
        out.writeString(slotName);
        out.writeString(factoryName);
    }
}
