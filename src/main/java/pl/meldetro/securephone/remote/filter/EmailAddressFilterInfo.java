/*
 * Kind EMAIL_ADDRESS sends only the address across the binder. It accepts a certificate whose
 * subject e-mail or rfc822 alternative name equals that address, ignoring case; a null address
 * matches nothing.
 */
package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Certificates issued to an e-mail address.
 */
public class EmailAddressFilterInfo extends FilterInfo {
    private final String emailAddress;

    public EmailAddressFilterInfo(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean matches(X509CertificateHolder certificate) {
        return hasEmail(certificate, emailAddress);
    }

    @Override
    int getKind() {
        return EMAIL_ADDRESS;
    }

    @Override
    void writeFields(Parcel out) {
        out.writeString(emailAddress);
    }
}
