package pl.meldetro.smimelib.crypto.cert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Names and properties read from certificates.
 */
public class CertificateUtils {

    /**
     * Text of the first value, or null when there is none.
     */
    public static String extractValue(RDN[] rdns) {
        if (rdns == null || rdns.length == 0) {
            return null;
        }
        ASN1Encodable value = rdns[0].getFirst().getValue();
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    public static String getCommonName(X509CertificateHolder certificate) {
        return extractValue(certificate.getSubject().getRDNs(BCStyle.CN));
    }

    /**
     * The first e-mail address of the subject alternative name, else the subject's e-mail
     * attribute; null when the certificate names none.
     */
    public static String getEmail(X509CertificateHolder certificate) {
        GeneralNames names = GeneralNames.fromExtensions(certificate.getExtensions(), Extension.subjectAlternativeName);
        if (names != null) {
            for (GeneralName name : names.getNames()) {
                if (name.getTagNo() == GeneralName.rfc822Name) {
                    return ((ASN1String) name.getName()).getString();
                }
            }
        }
        return extractValue(certificate.getSubject().getRDNs(BCStyle.EmailAddress));
    }

    public static boolean isCA(X509CertificateHolder certificate) {
        BasicConstraints constraints = BasicConstraints.fromExtensions(certificate.getExtensions());
        return constraints != null && constraints.isCA();
    }

    public static boolean isSelfSigned(X509CertificateHolder certificate) {
        return certificate.getSubject().equals(certificate.getIssuer());
    }

    /**
     * True when the certificate has no key usage extension or it allows the given bits.
     */
    public static boolean allowsKeyUsage(X509CertificateHolder certificate, int usage) {
        KeyUsage keyUsage = KeyUsage.fromExtensions(certificate.getExtensions());
        return keyUsage == null || keyUsage.hasUsages(usage);
    }
}
