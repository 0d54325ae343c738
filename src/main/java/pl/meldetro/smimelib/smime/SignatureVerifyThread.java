/*
 * Verifies the first signer of a signed message on a background thread and reports through the
 * status listener, with status 2 on success paths and 4 on failures. After a fixed pause it stores
 * the signer's S/MIME capabilities and encryption key preference, checks the digest algorithm, and
 * builds an RSA verifier from the first certificate. It then checks the signature over either the
 * content or the DER-encoded signed attributes. When signed attributes are present, it also
 * recomputes the content digest against the message-digest attribute and compares the content-type
 * attribute.
 */
package pl.meldetro.smimelib.smime;

import java.io.OutputStream;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.operator.OperatorCreationException;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertStoreException;
import pl.meldetro.smimelib.crypto.EncryptionKeyPreference;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;


/**
 * A thread which verifies SignerInfo structure signature, digest and signed Attributes.
 * Verification status is reported through a {@link StatusListener}.
 */
class SignatureVerifyThread extends ListenerThread {

    /**
     * Supplies the signer infos, certificates and content info; run uses the first signer info,
     * the first certificate and the content type.
     */
    private SignedMessage signerInfo;
    /**
     * Must write exactly the signed bytes: they go into the signature verifier when the signer has
     * no signed attributes, and otherwise into the digest compared with the message-digest
     * attribute.
     */
    private StreamWriter content;

    /**
     * Create a thread to verify signerInfo for content.
     * The content must be identical to the signed content of the message.
     *
     * @param signerInfo contains signing certificate and signature
     * @param content    stream containing original content used to calculate the digest of this message
     * @param listener   receives all notifications about running this thread
     */
    SignatureVerifyThread(SignedMessage signerInfo, StreamWriter content, StatusListener listener) {
        super(listener);
        this.signerInfo = signerInfo;
        this.content = content;
    }

    /**
     * Execute this Thread and report result to listener.
     */
    public void run() {
        /**
         * Sleep before accessing the smime library
         */
        try {
            // Fixed half-second pause; an interrupt only cuts it short and is logged, after which
            // verification continues.
            Thread.sleep(500);
        } catch (InterruptedException ie) {
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Interrupted during initial wait(): " + ie.getMessage());
            }
        }
        // Only the first signer info is checked, and the first certificate is taken as its signing
        // certificate; an empty vector or collection throws NoSuchElementException here.
        org.bouncycastle.asn1.cms.SignerInfo signer = (org.bouncycastle.asn1.cms.SignerInfo) signerInfo.getSignerInfos().firstElement();
        Object cert = signerInfo.getCertificates().iterator().next();
        // check if the parser returned a certificate holder
        if (!(cert instanceof org.bouncycastle.cert.X509CertificateHolder)) {
            listener.notify(SmimeLibrary.getMessage(142), 4, null);
            return;
        }
        org.bouncycastle.cert.X509CertificateHolder signCert;
        signCert = (org.bouncycastle.cert.X509CertificateHolder) cert;

        // store the signer's SMIME capabilities and encryption key preference
        try {
            // Capabilities are stored only when the attribute is present, while an encryption key
            // preference is stored for the signer's email on every path that does not throw.
            SmimeCapabilities smimeCapabilityAttr = new SmimeCapabilities(signer);
            if (!smimeCapabilityAttr.isDefault()) {
                // valid attribute for this signer found, store
                if (MLog.debugEnabled && MLog.debugEnabled)
                    MLog.debug(MLog.tag(this), "Saving SMIME capabilities "
                            + smimeCapabilityAttr + " for cert "
                            + CertificateUtils.getCommonName(signCert) + " (hash " + signCert.hashCode() + ")");
                SmimeLibrary.getCertificateChecker().storeSmimeCapabilities(signCert, smimeCapabilityAttr);
            } else {
                if (MLog.debugEnabled && MLog.debugEnabled)
                    MLog.debug(MLog.tag(this), "SMIME capabilities for cert "
                            + CertificateUtils.getCommonName(signCert) + " (hash " + signCert.hashCode() + ") not found in SignerInfo");
            }

            // and check the Encryption Key Preference attribute
            EncryptionKeyPreference encryptionPrefAttr = new EncryptionKeyPreference(signer);
            if (encryptionPrefAttr.hasPreferredKey()) {
                // valid SMIME Encryption Key Preference attribute found
                if (MLog.debugEnabled && MLog.debugEnabled)
                    MLog.debug(MLog.tag(this), "SMIME Encryption Key Preference attribute found for "
                            + CertificateUtils.getEmail(signCert));
            } else {
                if (MLog.debugEnabled && MLog.debugEnabled)
                    MLog.debug(MLog.tag(this), "SMIME Encryption Key Preference for e-mail "
                            + CertificateUtils.getEmail(signCert) + ") not found in SignerInfo. Using signer certificate subject as a preference.");
                // Without the attribute, the subject of the signing certificate becomes the key
                // hint, so the stored preference points at this certificate.
                encryptionPrefAttr.setKeyHint(signCert.getSubject());
            }
            SmimeLibrary.getCertificateChecker().storeEncryptionKeyPreference(CertificateUtils.getEmail(signCert), encryptionPrefAttr);
        } catch (CertStoreException cse) {
            // A store failure is only logged and does not affect the signature verdict.
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Error saving SMIME Capabilities for " + CertificateUtils.getCommonName(signCert) + ": " + cse.getMessage());
            }
        }


        // A null lookup and a thrown OperatorCreationException both reach the same catch, so an
        // unknown digest algorithm ends the run with the same message as a failed verifier build.
        try {
            // check if the digest algorithm is supported
            if (org.bouncycastle.operator.bc.BcDefaultDigestProvider.INSTANCE.get(signer.getDigestAlgorithm()) == null) {
                throw new OperatorCreationException("Unknown digest");
            }
        } catch (OperatorCreationException e) {
            listener.notify(SmimeLibrary.getMessage(143), 4, null);
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Error when checking if digest is supported: " + e.getMessage());
            }
            return;
        }

        String digestEncryptionAlgorithm = "???";
        org.bouncycastle.operator.ContentVerifier verifier;
        try {
            org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder digestProvider = new org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder(
                    new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder());
            org.bouncycastle.operator.ContentVerifierProvider verifierProviderBuilder = digestProvider.build(signCert);

            // For example, SHA-256 as the digest algorithm and RSA as the encryption algorithm
            // give the name SHA256WITHRSA, which the finder turns back into the signature
            // algorithm identifier that selects the verifier.
            digestEncryptionAlgorithm = new org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
                    signer.getDigestAlgorithm(), signer.getDigestEncryptionAlgorithm());


            verifier = verifierProviderBuilder.get(
                    new org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder().find(digestEncryptionAlgorithm));
        } catch (OperatorCreationException e) {
            listener.notify(SmimeLibrary.getMessage(143), 4, null);
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Operator creation exception " + e + " for " + digestEncryptionAlgorithm
                        + " (digest " + signer.getDigestAlgorithm() + ", encryption " + signer.getDigestEncryptionAlgorithm());
            }
            return;
        } catch (IllegalArgumentException e) {
            listener.notify(SmimeLibrary.getMessage(143), 4, null);
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), e + " for " + digestEncryptionAlgorithm
                        + " (digest " + signer.getDigestAlgorithm() + ", encryption " + signer.getDigestEncryptionAlgorithm());
            }
            return;
        }

        // verify the signature
        org.bouncycastle.asn1.ASN1Set authenticated = signer.getAuthenticatedAttributes();
        try {
            // As CMS specifies, when signed attributes are present the signature covers their DER
            // encoding instead of the content; the content is then bound through the
            // message-digest attribute checked below.
            OutputStream verifierStream = verifier.getOutputStream();

            if (authenticated == null || authenticated.size() == 0) {
                // no data items in the set to check signature for
                content.write(verifierStream);
            } else {
                // the signature covers the encoded signed attributes
                verifierStream.write(authenticated.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER));
            }
            // Closing completes the input before verify is called; any write or close failure ends
            // the run with its own failure message.
            verifierStream.close();
        } catch (Exception e) {
            listener.notify(SmimeLibrary.getMessage(144), 4, null);
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Error during checking authenticatedAttributes: " + e.getMessage());
            }
            return;
        }

        boolean sigOk = verifier.verify(signer.getEncryptedDigest().getOctets());

        if (!sigOk) {
            listener.notify(SmimeLibrary.getMessage(145), 4, null);
            return;
        }

        // sigOk is always true here; with no signed attributes a valid signature covers the
        // content itself, so success is reported without further checks.
        if (sigOk && (authenticated == null || authenticated.size() == 0)) {
            // signature is valid and there are no signed attributes to check
            listener.notify(SmimeLibrary.getMessage(146), 2, null);
            return;
        }

        // Reached only with a non-empty signed attribute set, which is indexed by attribute type
        // for the message-digest and content-type lookups.
        org.bouncycastle.asn1.cms.AttributeTable attr = new org.bouncycastle.asn1.cms.AttributeTable(authenticated);

        // verification of signature succeeded.
        // check that the message-digest attribute matches the digest of the content
        org.bouncycastle.asn1.ASN1OctetString digest = (org.bouncycastle.asn1.ASN1OctetString) attr.get(org.bouncycastle.asn1.cms.CMSAttributes.messageDigest)
                .getAttrValues().getObjectAt(0);
        byte[] digestBytes;
        try {
            // The content is digested separately with the signer's digest algorithm, because the
            // signature above covered only the attributes.
            Digest digestAlgorithm = org.bouncycastle.operator.bc.BcDefaultDigestProvider.INSTANCE.get(signer.getDigestAlgorithm());
            org.bouncycastle.crypto.io.DigestOutputStream digestCalculator = new org.bouncycastle.crypto.io.DigestOutputStream(digestAlgorithm);
            content.write(digestCalculator);
            // The output size comes from the algorithm, for example 32 bytes for SHA-256, and
            // doFinal fills it from offset 0.
            digestBytes = new byte[digestAlgorithm.getDigestSize()];
            digestAlgorithm.doFinal(digestBytes, 0);
        } catch (Exception e) {
            listener.notify(SmimeLibrary.getMessage(147), 4, null);
            if (MLog.warnEnabled) {
                MLog.warn(MLog.tag(this), "Error when calculating digest: " + e.getMessage());
            }
            return;
        }
        /**
         * Compare the message-digest attribute with the calculated digest
         */
        if (!org.bouncycastle.util.Arrays.areEqual(digestBytes, digest.getOctets())) {
            // A mismatch means the content differs from what the signed attributes describe, even
            // though their signature is valid.
            listener.notify(SmimeLibrary.getMessage(148), 4, null);
            return;
        } else {
            org.bouncycastle.asn1.cms.Attribute contentTypeAttr = attr.get(org.bouncycastle.asn1.cms.CMSAttributes.contentType);
            // A missing content-type attribute is accepted; a present one must equal the content
            // type of the message's content info.
            if (contentTypeAttr == null
                    || signerInfo.getContentInfo().getContentType().equals(
                    (org.bouncycastle.asn1.ASN1ObjectIdentifier) contentTypeAttr.getAttrValues().getObjectAt(0))) {
                // check passed!
                listener.notify(SmimeLibrary.getMessage(146), 2, null);
                return;
            }
        }
        // Reached only when a content-type attribute is present and differs from the message's
        // content type.
        listener.notify(SmimeLibrary.getMessage(149), 4, null);
    }
}
