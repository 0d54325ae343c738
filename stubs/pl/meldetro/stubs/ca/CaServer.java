package pl.meldetro.stubs.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: a certificate authority on loopback (127.0.0.1), with its own RSA key and self-signed
 * certificate made at start. POST /CertEnrollmentService2/cert/request (form fields email, csr:
 * a base64 PKCS#10 request) checks the request's signature and answers the certificate it signs
 * for it (base64), with the e-mail address and this server's OCSP address (/ocsp, see
 * OcspResponder) in it; a request that does not verify gets 420 and error code 2001.
 * POST /CertEnrollmentService2/cert/get (form field email) answers the last certificate issued for
 * the address, or 404. It keeps what it issued and revoked in memory.
 *
 * Start: java -cp target/classes pl.meldetro.stubs.ca.CaServer [PORT] (8080, the port of the
 * setting certificate_server, by default)
 */
public class CaServer {
    private static final long DAY = 86400000L;

    private final HttpServer server;
    private final KeyPair caKeys;
    private final X509CertificateHolder caCertificate;
    private final Map<BigInteger, X509CertificateHolder> issued = new LinkedHashMap<BigInteger, X509CertificateHolder>();
    private final Map<BigInteger, Date> revoked = new HashMap<BigInteger, Date>();

    public CaServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in CA");
        long now = System.currentTimeMillis();
        caCertificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - DAY), new Date(now + 3650 * DAY),
                name, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(signer());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/CertEnrollmentService2/cert/request", this::request);
        server.createContext("/CertEnrollmentService2/cert/get", this::get);
        server.createContext("/ocsp", new OcspResponder(this));
        server.start();
    }

    private void request(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(form.get("csr")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("request signature does not verify");
            }
            answer(exchange, 200, Base64.toBase64String(issue(csr, form.get("email")).getEncoded()));
        } catch (Exception e) {
            answer(exchange, 420, "2001");
        }
    }

    private synchronized X509CertificateHolder issue(PKCS10CertificationRequest csr, String email) throws Exception {
        BigInteger serial = BigInteger.valueOf(issued.size() + 2);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caCertificate.getSubject(), serial,
                new Date(now - 60000), new Date(now + 365 * DAY), csr.getSubject(), csr.getSubjectPublicKeyInfo());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, getAddress() + "ocsp"))));
        X509CertificateHolder certificate = builder.build(signer());
        issued.put(serial, certificate);
        return certificate;
    }

    private void get(HttpExchange exchange) throws IOException {
        String email = form(exchange).get("email");
        X509CertificateHolder found = null;
        synchronized (this) {
            for (X509CertificateHolder certificate : issued.values()) {
                for (GeneralName name : GeneralNames.fromExtensions(certificate.getExtensions(), Extension.subjectAlternativeName).getNames()) {
                    if (name.getName().toString().equalsIgnoreCase(email)) {
                        found = certificate;
                    }
                }
            }
        }
        if (found == null) {
            answer(exchange, 404, "");
        } else {
            answer(exchange, 200, Base64.toBase64String(found.getEncoded()));
        }
    }

    /** Revokes a certificate this CA issued, as of now. */
    public synchronized void revoke(X509CertificateHolder certificate) {
        revoked.put(certificate.getSerialNumber(), new Date());
    }

    synchronized boolean isIssued(BigInteger serial) {
        return issued.containsKey(serial);
    }

    synchronized Date revocationDate(BigInteger serial) {
        return revoked.get(serial);
    }

    public X509CertificateHolder getCaCertificate() {
        return caCertificate;
    }

    ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    /** http://127.0.0.1:PORT/ */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CaServer ca = new CaServer(port);
        System.out.println("Certificate authority stand-in on " + ca.getAddress() + ", OCSP on " + ca.getAddress() + "ocsp");
    }
}
