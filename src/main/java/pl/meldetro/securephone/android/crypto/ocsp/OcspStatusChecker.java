/*
 * Asks a certificate's OCSP responder whether it is revoked. isRevoked scans the authority
 * information access extension for an OCSP URI and delegates to ask. ask builds a SHA-1
 * CertificateID from the issuer and serial number, posts it over HTTP, and accepts the reply only
 * if it is successful and its signature verifies against the issuer. It returns the status of the
 * single response whose ID matches the request.
 */
package pl.meldetro.securephone.android.crypto.ocsp;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.meldetro.securephone.android.AppLog;
import pl.meldetro.smimelib.crypto.cert.ChainFinder;

/**
 * Asks the OCSP responder a certificate names (its authority information access) whether the
 * issuer revoked it. The answer counts only when the issuer's key signed it.
 */
public class OcspStatusChecker {

    /**
     * @return true when the responder says revoked; false when it says otherwise, the certificate
     *         names no responder, or the responder cannot be asked
     */
    public static boolean isRevoked(X509CertificateHolder certificate, X509CertificateHolder issuer) {
        AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(certificate.getExtensions());
        // A certificate with no authority information access extension has no responder to ask,
        // and is treated as not revoked.
        if (access == null) {
            return false;
        }
        for (AccessDescription description : access.getAccessDescriptions()) {
            // Only OCSP entries given as a URI are used. If asking one throws, the error is logged
            // and the next entry is tried; the first entry that answers decides the result.
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                try {
                    return ask(description.getAccessLocation().getName().toString(), certificate, issuer);
                } catch (Exception e) {
                    AppLog.error(AppLog.tag(OcspStatusChecker.class), "OCSP request failed", e);
                }
            }
        }
        return false;
    }

    private static boolean ask(String url, X509CertificateHolder certificate, X509CertificateHolder issuer) throws Exception {
        // The ID hashes the issuer's name and key with SHA-1 and adds the certificate's serial
        // number; the response is matched against this same ID.
        CertificateID id = new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1), issuer,
                certificate.getSerialNumber());
        byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            // The DER request goes as the POST body with the OCSP request content type.
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            OCSPResp response = new OCSPResp(IOUtils.toByteArray(connection.getInputStream()));
            // A responder error status such as malformed request or try later counts as not
            // revoked.
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                return false;
            }
            BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
            // A response whose signature does not verify with the verifier built from the issuer
            // certificate is ignored.
            if (!basic.isSignatureValid(ChainFinder.verifier(issuer))) {
                return false;
            }
            for (SingleResp single : basic.getResponses()) {
                // A good or unknown status for the matching ID both yield false; only
                // RevokedStatus yields true.
                if (single.getCertID().equals(id)) {
                    return single.getCertStatus() instanceof RevokedStatus;
                }
            }
            return false;
        } finally {
            // The connection is released on every path out of ask, including exceptions.
            connection.disconnect();
        }
    }
}
