/*
 * Kind EMAIL_AND_CERTIFICATE: both fields always cross the binder, the certificate possibly null,
 * and CREATOR reads them back in the same order they are written.
 */
package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * The certificate chosen for an e-mail address; with none chosen (null), any certificate issued
 * to that address.
 */
public class EmailAndCertificateFilterInfo extends FilterInfo {
    private final String emailAddress;
    private final byte[] certificate;

    public EmailAndCertificateFilterInfo(String emailAddress, byte[] certificate) {
        this.emailAddress = emailAddress;
        this.certificate = certificate;
    }

    @Override
    public boolean matches(X509CertificateHolder candidate) {
        // A given certificate takes precedence over the address. When one is set, the address is
        // never looked at, and only byte-for-byte equal encodings match.
        return certificate != null ? GivenCertificateFilterInfo.isCertificate(candidate, certificate)
                : hasEmail(candidate, emailAddress);
    }

    @Override
    int getKind() {
        return EMAIL_AND_CERTIFICATE;
    }

    @Override
    void writeFields(Parcel out) {
        out.writeString(emailAddress);
        out.writeByteArray(certificate);
    }
}
