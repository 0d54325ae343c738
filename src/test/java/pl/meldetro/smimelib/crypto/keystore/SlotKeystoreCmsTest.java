package pl.meldetro.smimelib.crypto.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.junit.Test;

import pl.meldetro.contrib.bc.content.EncryptedContentProducer;
import pl.meldetro.contrib.bc.content.LazyEncryptedContent;
import pl.meldetro.contrib.bc.crypto.cipher.CipherFactory;
import pl.meldetro.contrib.bc.operator.cipher.BlockCipherFactory;

/** A software slot's key signs and unwraps real CMS, with the library's cipher pieces. */
public class SlotKeystoreCmsTest {
    private static final byte[] TEXT = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();

    @Test
    public void slotKeySignsAndTamperedContentFailsVerification() throws Exception {
        KeyStoreManager keys = keyStoreWithOneSlot();
        KeyEntry entry = keys.findKey(cert -> true);
        X509CertificateHolder cert = entry.getCertificate();
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                .build(entry.createContentSigner(sigAlg, new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg)), cert));
        byte[] signature = generator.generate(new CMSProcessableByteArray(TEXT), false).getEncoded();

        assertTrue(verifies(signature, TEXT, cert));
        byte[] tampered = TEXT.clone();
        tampered[tampered.length - 4] = 'N';
        assertFalse(verifies(signature, tampered, cert));
    }

    @Test
    public void contentEncryptedForSlotCertificateDecryptsWithSlotKey() throws Exception {
        KeyStoreManager keys = keyStoreWithOneSlot();
        KeyEntry entry = keys.findKey(cert -> true);
        AlgorithmIdentifier aes = new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_CBC);
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16], iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        ParametersWithIV keyMaterial = new ParametersWithIV(new KeyParameter(key), iv);

        KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) new BcRSAKeyTransRecipientInfoGenerator(
                entry.getCertificate()).generate(new GenericKey(key)).getInfo();
        AlgorithmIdentifier contentAlg = new AlgorithmIdentifier(aes.getAlgorithm(), new DEROctetString(iv));
        EncryptedContentInfo content = new EncryptedContentInfo(CMSObjectIdentifiers.data, contentAlg,
                new LazyEncryptedContent(TEXT.length, new EncryptedContentProducer(out -> out.write(TEXT),
                        BlockCipherFactory.create(aes), keyMaterial)));

        KeyParameter unwrapped = (KeyParameter) entry.createDecryptor(recipient.getKeyEncryptionAlgorithm())
                .generateUnwrappedKey(contentAlg, recipient.getEncryptedKey().getOctets()).getRepresentation();
        BufferedBlockCipher cipher = CipherFactory.createCipher(contentAlg);
        cipher.init(false, new ParametersWithIV(unwrapped,
                DEROctetString.getInstance(contentAlg.getParameters()).getOctets()));
        byte[] encrypted = content.getEncryptedContent().getOctets();
        byte[] plain = new byte[cipher.getOutputSize(encrypted.length)];
        int length = cipher.processBytes(encrypted, 0, encrypted.length, plain, 0);
        length += cipher.doFinal(plain, length);

        assertArrayEquals(TEXT, java.util.Arrays.copyOf(plain, length));
        assertFalse(java.util.Arrays.equals(TEXT, java.util.Arrays.copyOf(encrypted, Math.min(encrypted.length, TEXT.length))));
    }

    @Test
    public void emptySlotHoldsNoKey() {
        KeyStoreManager keys = new KeyStoreManager();
        keys.addKeystore(new SlotKeystore(new SoftwareSlot("empty")));
        assertSame(null, keys.findKey(cert -> true));
    }

    private static boolean verifies(byte[] signature, byte[] content, X509CertificateHolder cert) throws Exception {
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content), signature);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        try {
            return signer.verify(new BcRSASignerInfoVerifierBuilder(new org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator(),
                    new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(),
                    new BcDigestCalculatorProvider()).build(cert));
        } catch (org.bouncycastle.cms.CMSSignerDigestMismatchException e) {
            return false;
        }
    }

    private static KeyStoreManager keyStoreWithOneSlot() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        AsymmetricCipherKeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=Alice"), BigInteger.ONE,
                new Date(now - 60000), new Date(now + 86400000L), new X500Name("CN=Alice"),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keys.getPublic()))
                .build(new org.bouncycastle.operator.bc.BcRSAContentSignerBuilder(sigAlg,
                        new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg)).build(keys.getPrivate()));
        SoftwareSlot slot = new SoftwareSlot("software");
        slot.setKey(cert, keys.getPrivate());
        KeyStoreManager manager = new KeyStoreManager();
        manager.addKeystore(new SlotKeystore(slot));
        return manager;
    }
}
