package pl.meldetro.smimelib.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.io.Streams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.logicprobe.LogicMail.message.MessageEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldetro.contrib.bc.asn1.ParserContext;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.ApplicationType;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.AbstractCertificateSource;
import pl.meldetro.smimelib.crypto.AbstractChainBuilder;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.crypto.EncryptionKeyPreference;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;
import pl.meldetro.smimelib.crypto.TrustedCertStore;
import pl.meldetro.smimelib.crypto.certbase.CertificateRepository;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreManager;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreProvider;
import pl.meldetro.smimelib.crypto.keystore.PinCodeProvider;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.smimelib.license.LicenseStatus;

/** Sign, verify, encrypt and decrypt through the library's tasks, with certificates made here. */
@RunWith(RobolectricTestRunner.class)
public class SmimeMessageFlowTest {
    private static final String ALICE = "alice@example.com";
    private static final byte[] TEXT = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();
    private static TestProvider provider;

    @Before
    public void keysAndProvider() throws Exception {
        // The application registered its own provider at start; the test's replaces it.
        java.lang.reflect.Field registered = SmimeLibrary.class.getDeclaredField("provider");
        registered.setAccessible(true);
        registered.set(null, null);
        if (provider != null) {
            SmimeLibrary.setProvider(provider);
            return;
        }
        AsymmetricCipherKeyPair caKeys = rsaKeys(), aliceKeys = rsaKeys();
        X509CertificateHolder ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, null);
        X509CertificateHolder alice = certificate("CN=Alice", aliceKeys, "CN=Test CA", caKeys, ALICE);
        SoftwareSlot slot = new SoftwareSlot("software");
        slot.setKey(alice, aliceKeys.getPrivate());
        provider = new TestProvider(RuntimeEnvironment.getApplication());
        KeyStoreManager keys = provider.getKeyStoreManager();
        keys.addKeystore(new SlotKeystore(slot));
        provider.use(keys, new Certificates(ca));
        SmimeLibrary.setProvider(provider);
    }

    @Test
    public void signedMessageVerifiesAndTamperedCopyIsRefused() throws Exception {
        Recorder signing = new Recorder();
        new SmimeSignTask(signing, writer(TEXT), envelope(), SignedMessage::getEncoded, policy(),
                new CertificateCache()).run();
        assertEquals(2, signing.status);
        SignedMessage signed = new SignedMessage((byte[]) signing.details);

        Recorder verified = new Recorder();
        new VerifyTask(signed, writer(TEXT), ALICE, verified).run();

        assertEquals(2 + (2 << 3), verified.status);

        byte[] tampered = TEXT.clone();
        tampered[tampered.length - 4] = 'N';
        Recorder refused = new Recorder();
        new VerifyTask(signed, writer(tampered), ALICE, refused).run();
        assertEquals(4, refused.status >> 3);
    }

    @Test
    public void encryptedMessageDecryptsWithRecipientKey() throws Exception {
        ByteArrayOutputStream envelope = new ByteArrayOutputStream();
        Recorder encrypting = new Recorder();
        new EncryptMessageThread(encrypting, envelope(), writer(TEXT), TEXT.length, envelope, policy(),
                new CertificateCache()).run();
        assertEquals(2, encrypting.status);

        CmsMessage message = new CmsMessage(new ByteArrayInputStream(envelope.toByteArray()), new ParserContext(null));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        Recorder decrypting = new Recorder();
        new DecryptMessageThread(message, in -> {
            try {
                Streams.pipeAll(in, plain);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, decrypting).run();
        assertEquals(2, decrypting.status);
        assertArrayEquals(TEXT, plain.toByteArray());
        assertNotEquals(new String(TEXT), new String(envelope.toByteArray()));
    }

    @Test
    public void withoutLicenceNothingIsSigned() {
        provider.licensed = false;
        try {
            Recorder signing = new Recorder();
            new SmimeSignTask(signing, writer(TEXT), envelope(), SignedMessage::getEncoded, policy(),
                    new CertificateCache()).run();
            assertEquals(4, signing.status);
        } finally {
            provider.licensed = true;
        }
    }

    private static SecurityPolicy policy() {
        return new SecurityPolicy(new LicenseSettings(), 0);
    }

    private static MessageEnvelope envelope() {
        MessageEnvelope envelope = new MessageEnvelope();
        envelope.from = new String[]{ALICE};
        envelope.to = new String[]{ALICE};
        return envelope;
    }

    private static StreamWriter writer(byte[] data) {
        return out -> out.write(data);
    }

    private static AsymmetricCipherKeyPair rsaKeys() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        return generator.generateKeyPair();
    }

    private static X509CertificateHolder certificate(String subject, AsymmetricCipherKeyPair subjectKeys,
                                                     String issuer, AsymmetricCipherKeyPair issuerKeys,
                                                     String email) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(subjectKeys.getPublic()));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                new BcX509ExtensionUtils().createSubjectKeyIdentifier(
                        SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(subjectKeys.getPublic())));
        if (email == null) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        } else {
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }
        org.bouncycastle.asn1.x509.AlgorithmIdentifier sigAlg =
                new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        return builder.build(new BcRSAContentSignerBuilder(sigAlg,
                new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg)).build(issuerKeys.getPrivate()));
    }

    /** Keeps the last report of a task; accepts every question. */
    static class Recorder implements StatusListener {
        int status;
        Object details;

        public boolean isEnabled(String objectId, int notification) {
            return true;
        }

        public void notify(String objectId, int notification, Object parameter) {
            status = notification;
            details = parameter;
        }
    }

    /** Trusted and other people's certificates, kept in memory. */
    static class Certificates extends AbstractCertificateSource implements CertificateChecker, TrustedCertStore {
        final List<X509CertificateHolder> certificates = new ArrayList<>();

        Certificates(X509CertificateHolder... certificates) {
            for (X509CertificateHolder c : certificates) this.certificates.add(c);
        }

        public Collection getMatches(Selector selector) {
            List result = new ArrayList();
            for (X509CertificateHolder c : certificates) if (selector == null || selector.match(c)) result.add(c);
            return result;
        }

        public Collection findCertificates(Selector selector) { return getMatches(selector); }
        public X509CertificateHolder[] getCertificates() { return certificates.toArray(new X509CertificateHolder[0]); }
        public boolean matchesCertificate(X509CertificateHolder c) { return certificates.contains(c); }
        protected boolean isCertificateAccepted(X509CertificateHolder c) { return true; }
        public void addCertificate(X509CertificateHolder c) { certificates.add(c); }
        public SmimeCapabilities getCapabilities(X509CertificateHolder c) { return SmimeCapabilities.getInstance(true); }
        public void storeSmimeCapabilities(X509CertificateHolder c, SmimeCapabilities caps) { }
        public void storeEncryptionKeyPreference(String email, EncryptionKeyPreference p) { }
    }

    /** The program's provider, with the stores of this test and a licence state it sets. */
    static class TestProvider extends AndroidConfigurationProvider {
        boolean licensed = true;

        TestProvider(Application application) {
            super(application);
        }

        void use(KeyStoreManager keys, Certificates certificates) {
            ownKeyStore = keys;
            othersCertStore = certificates;
            rootCertStore = certificates;
            certHelpers = new AbstractChainBuilder(new Issuers()) { };
        }

        protected void initialize(Application application) { }
        public KeyStoreProvider[] getKeyStoreProviders() { return new KeyStoreProvider[0]; }
        public boolean isRemoteClient() { return false; }
        public LicenseController getLicenseController() { return null; }
        public PinCodeProvider getPinCodeProvider() { return null; }

        public LicenseStatus getLicenseHandler() {
            return new LicenseStatus() {
                public ApplicationType getApplicationType() { return null; }
                public String getApplicationName() { return "test"; }
                public boolean isValid() { return licensed; }
                public Date getExpirationDate() { return null; }
                public long getDaysRemaining() { return 1; }
            };
        }
    }

    static class Issuers implements CertificateRepository {
        public void saveIssuer(X509CertificateHolder child, X509CertificateHolder issuer) { }
        public X509CertificateHolder findIssuer(X509CertificateHolder child) { return null; }
    }
}
