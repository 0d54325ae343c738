/*
 * Kind KEY_TRANS_RECIPIENT_ID holds either an issuer and serial pair or a subject key identifier.
 * It writes all three arrays, null ones included, in a fixed order that CREATOR reads back.
 * SignerIdFilterInfo reuses the same fields and matching and changes only the kind.
 */
package pl.meldetro.securephone.remote.filter;

import android.os.Parcel;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * The certificate a CMS recipient info names: by issuer and serial number, or by subject key
 * identifier.
 */
public class KeyTransRecipeintIdFilterInfo extends FilterInfo {
    private final byte[] serialNumber;
    private final byte[] issuer;
    private final byte[] subjectKeyIdentifier;

    public KeyTransRecipeintIdFilterInfo(byte[] serialNumber, byte[] issuer) {
        this(serialNumber, issuer, null);
    }

    public KeyTransRecipeintIdFilterInfo(byte[] subjectKeyIdentifier) {
        this(null, null, subjectKeyIdentifier);
    }

    /**
     * Package-private so that CREATOR can rebuild whatever combination it reads from the parcel.
     */
    KeyTransRecipeintIdFilterInfo(byte[] serialNumber, byte[] issuer, byte[] subjectKeyIdentifier) {
        this.serialNumber = serialNumber;
        this.issuer = issuer;
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    @Override
    public boolean matches(X509CertificateHolder certificate) {
        // When a key identifier is set, it alone decides the match; a certificate without the
        // subject key identifier extension does not match.
        if (subjectKeyIdentifier != null) {
            Extension ski = certificate.getExtension(Extension.subjectKeyIdentifier);
            return ski != null && Arrays.equals(subjectKeyIdentifier,
                    SubjectKeyIdentifier.getInstance(ski.getParsedValue()).getKeyIdentifier());
        }
        try {
            // The serial is compared as a number read from big-endian two's-complement bytes, so
            // {0x00, 0x7F} and {0x7F} both give 127. The issuer must equal the certificate's
            // encoded issuer name byte for byte.
            return new BigInteger(serialNumber).equals(certificate.getSerialNumber())
                    && Arrays.equals(issuer, certificate.getIssuer().getEncoded());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    int getKind() {
        return KEY_TRANS_RECIPIENT_ID;
    }

    @Override
    void writeFields(Parcel out) {
        out.writeByteArray(serialNumber);
        out.writeByteArray(issuer);
        out.writeByteArray(subjectKeyIdentifier);
    }
}
