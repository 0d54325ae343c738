package pl.meldetro.stubs.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.util.Date;

/**
 * Stand-in: the OCSP responder of CaServer, at /ocsp on the CA's loopback port. It answers each
 * certificate asked about from what the CA issued and revoked: good, revoked (with its date), or
 * unknown for a certificate it did not issue; the answer is signed with the CA's key.
 */
class OcspResponder implements HttpHandler {
    private final CaServer ca;

    OcspResponder(CaServer ca) {
        this.ca = ca;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
            X509CertificateHolder caCertificate = ca.getCaCertificate();
            BasicOCSPRespBuilder response = new BasicOCSPRespBuilder(new RespID(caCertificate.getSubject()));
            for (Req req : request.getRequestList()) {
                CertificateID id = req.getCertID();
                CertificateStatus status = CertificateStatus.GOOD;
                Date revocation = ca.revocationDate(id.getSerialNumber());
                if (!id.matchesIssuer(caCertificate, new JcaDigestCalculatorProviderBuilder().build()) || !ca.isIssued(id.getSerialNumber())) {
                    status = new UnknownStatus();
                } else if (revocation != null) {
                    status = new RevokedStatus(revocation, 0);
                }
                response.addResponse(id, status);
            }
            CaServer.answer(exchange, 200, new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    response.build(ca.signer(), new X509CertificateHolder[]{caCertificate}, new Date())).getEncoded());
        } catch (Exception e) {
            CaServer.answer(exchange, 400, new byte[0]);
        }
    }
}
