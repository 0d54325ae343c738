package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;
import android.os.Parcelable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Says which certificates (or which key slot) a request to the key store service is about. It
 * crosses the binder as a kind code followed by the kind's fields; the service side matches it
 * against the certificates it holds.
 */
public abstract class FilterInfo implements Parcelable {
    static final int EMAIL_ADDRESS = 1, EMAIL_AND_CERTIFICATE = 2, GIVEN_CERTIFICATE = 3,
            KEY_TRANS_RECIPIENT_ID = 4, SIGNER_ID = 5, SLOT_AND_FACTORY_NAME = 6;

    public static final Parcelable.Creator<FilterInfo> CREATOR = new Parcelable.Creator<FilterInfo>() {
        public FilterInfo createFromParcel(Parcel in) {
            switch (in.readInt()) {
                case EMAIL_ADDRESS: return new EmailAddressFilterInfo(in.readString());
                case EMAIL_AND_CERTIFICATE: return new EmailAndCertificateFilterInfo(in.readString(), in.createByteArray());
                case GIVEN_CERTIFICATE: return new GivenCertificateFilterInfo(in.createByteArray());
                case KEY_TRANS_RECIPIENT_ID: return new KeyTransRecipeintIdFilterInfo(in.createByteArray(), in.createByteArray(), in.createByteArray());
                case SIGNER_ID: return new SignerIdFilterInfo(in.createByteArray(), in.createByteArray(), in.createByteArray());
                case SLOT_AND_FACTORY_NAME: return new SlotAndFactoryNameFilterInfo(in.readString(), in.readString());
                default: throw new android.os.BadParcelableException("Unknown filter kind");
            }
        }

        public FilterInfo[] newArray(int size) {
            return new FilterInfo[size];
        }
    };

    /**
     * @return true if the certificate is one this filter asks for
     */
    public abstract boolean matches(X509CertificateHolder certificate);

    abstract int getKind();

    abstract void writeFields(Parcel out);

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getKind());
        writeFields(out);
    }

    /**
     * True if the address is the certificate's subject e-mail or one of its rfc822 alternative
     * names (case is ignored).
     */
    static boolean hasEmail(X509CertificateHolder certificate, String email) {
        if (email == null) {
            return false;
        }
        for (RDN rdn : certificate.getSubject().getRDNs(BCStyle.EmailAddress)) {
            if (email.equalsIgnoreCase(((ASN1String) rdn.getFirst().getValue()).getString())) {
                return true;
            }
        }
        Extension san = certificate.getExtension(Extension.subjectAlternativeName);
        if (san != null) {
            for (GeneralName name : GeneralNames.getInstance(san.getParsedValue()).getNames()) {
                ASN1Encodable value = name.getName();
                if (name.getTagNo() == GeneralName.rfc822Name && email.equalsIgnoreCase(((ASN1String) value).getString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
