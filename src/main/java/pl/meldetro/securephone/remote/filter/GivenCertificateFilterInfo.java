/*
 * Kind GIVEN_CERTIFICATE matches a certificate whose encoding equals the stored bytes exactly.
 */
package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.util.Arrays;

/**
 * Exactly the given (encoded) certificate.
 */
public class GivenCertificateFilterInfo extends FilterInfo {
    private final byte[] certificate;

    public GivenCertificateFilterInfo(byte[] certificate) {
        this.certificate = certificate;
    }

    @Override
    public boolean matches(X509CertificateHolder candidate) {
        return isCertificate(candidate, certificate);
    }

    /**
     * Shared with EmailAndCertificateFilterInfo. A candidate that cannot be encoded counts as no
     * match, and since the comparison is on raw bytes, only the identical encoding matches.
     */
    static boolean isCertificate(X509CertificateHolder candidate, byte[] encoded) {
        try {
            return Arrays.equals(candidate.getEncoded(), encoded);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    int getKind() {
        return GIVEN_CERTIFICATE;
    }

    @Override
    void writeFields(Parcel out) {
        out.writeByteArray(certificate);
    }
}
