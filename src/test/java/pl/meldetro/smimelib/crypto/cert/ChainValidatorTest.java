package pl.meldetro.smimelib.crypto.cert;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.Selector;
import org.junit.Test;

import pl.meldetro.smimelib.crypto.CertificateStore;

/** Chains are found through the trusted store and judged by dates, signatures and the root. */
public class ChainValidatorTest {
    private static final long DAY = 86400000L;

    @Test
    public void chainToTrustedRootIsValidAndFaultsAreFlagged() throws Exception {
        long now = System.currentTimeMillis();
        AsymmetricCipherKeyPair caKeys = keys(), userKeys = keys(), otherKeys = keys();
        X509CertificateHolder ca = cert("CN=CA", caKeys, "CN=CA", caKeys, now - DAY, now + DAY);
        X509CertificateHolder user = cert("CN=User", userKeys, "CN=CA", caKeys, now - DAY, now + DAY);
        X509CertificateHolder expired = cert("CN=Old", userKeys, "CN=CA", caKeys, now - 2 * DAY, now - DAY);
        X509CertificateHolder forged = cert("CN=Forged", userKeys, "CN=CA", otherKeys, now - DAY, now + DAY);
        CertificateStore trusted = store(ca), none = store();

        assertEquals(0L, validity(user, trusted, trusted));
        assertEquals(0, Rules.statusOf(validity(user, trusted, trusted)));
        assertEquals(Rules.NOT_VALID_NOW, validity(expired, trusted, trusted));
        assertEquals(1, Rules.statusOf(Rules.NOT_VALID_NOW));
        assertEquals(Rules.NOT_TRUSTED, validity(forged, trusted, trusted));
        assertEquals(Rules.NOT_TRUSTED, validity(user, trusted, none));
        assertEquals(2, Rules.statusOf(Rules.NOT_TRUSTED));
    }

    @Test
    public void chainUnderAnEllipticCurveRootIsValid() throws Exception {
        long now = System.currentTimeMillis();
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECNamedDomainParameters(SECObjectIdentifiers.secp256r1,
                ECNamedCurveTable.getByName("secp256r1")), new SecureRandom()));
        AsymmetricCipherKeyPair caKeys = generator.generateKeyPair();
        X509CertificateHolder ca = cert("CN=CA", caKeys, "CN=CA", caKeys, now - DAY, now + DAY);
        X509CertificateHolder user = cert("CN=User", keys(), "CN=CA", caKeys, now - DAY, now + DAY);

        assertEquals(0L, validity(user, store(ca), store(ca)));
    }

    private static long validity(X509CertificateHolder cert, CertificateStore issuers, CertificateStore trusted) {
        List chains = new ChainFinder(cert, null, null, issuers).findChains();
        X509CertificateHolder[] chain = ((CertificateChain) chains.get(0)).getCertificates();
        return new ChainValidator(chain).setCertificateStore(trusted).setDate(new Date()).computeValidity();
    }

    private static CertificateStore store(X509CertificateHolder... certs) {
        return new CertificateStore() {
            public Collection findCertificates(Selector selector) {
                List found = new java.util.ArrayList();
                for (X509CertificateHolder c : certs) if (selector.match(c)) found.add(c);
                return found;
            }
        };
    }

    private static AsymmetricCipherKeyPair keys() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
        return generator.generateKeyPair();
    }

    private static X509CertificateHolder cert(String subject, AsymmetricCipherKeyPair subjectKeys, String issuer,
                                              AsymmetricCipherKeyPair issuerKeys, long from, long to) throws Exception {
        boolean ec = issuerKeys.getPrivate() instanceof ECPrivateKeyParameters;
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(ec ? "SHA256withECDSA" : "SHA256withRSA");
        AlgorithmIdentifier digestAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);
        return new X509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(from), new Date(from),
                new Date(to), new X500Name(subject), SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(subjectKeys.getPublic()))
                .build((ec ? new BcECContentSignerBuilder(sigAlg, digestAlg) : new BcRSAContentSignerBuilder(sigAlg, digestAlg))
                        .build(issuerKeys.getPrivate()));
    }
}
