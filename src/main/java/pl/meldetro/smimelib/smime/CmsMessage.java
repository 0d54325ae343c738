/*
 * Wraps a CMS EnvelopedData structure, the encrypted S/MIME content, and answers questions about
 * it. It is built either by parsing a DER ContentInfo from a stream, which must carry the
 * envelopedData content type, or directly from an EnvelopedData object; writeTo wraps it back in a
 * ContentInfo. The recipient methods walk the RecipientInfos: getRecipients maps key-transport
 * entries to locally known certificates for display, while findDecryptor looks for a key-store
 * entry that can unwrap the content key. The cipher methods ask CipherFactory about the content
 * encryption algorithm.
 */
package pl.meldetro.smimelib.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.operator.OperatorCreationException;

import pl.meldetro.contrib.bc.asn1.ParserContext;
import pl.meldetro.contrib.bc.crypto.cipher.CipherFactory;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.smimelib.FilterInfoKeySlotSelectionStrategy;
import pl.meldetro.securephone.remote.smimelib.FilterInfoSelector;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertificateLookup;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;

public class CmsMessage {

    /**
     * Set by either constructor and read by every other method.
     */
    private org.bouncycastle.asn1.cms.EnvelopedData signedData;

    public CmsMessage(InputStream stream, ParserContext provider) throws IOException, SMIMEException {
        // Integer.MAX_VALUE is the ASN1InputStream length limit, so no size cap applies to the
        // input; the caller's stream is closed once parsing ends.
        parseSignedData(new ASN1InputStream(stream, Integer.MAX_VALUE), provider);
    }

    private void parseSignedData(ASN1InputStream stream, ParserContext provider) throws IOException, SMIMEException {
        try {
            // Reading is delegated to the ParserContext; the root must be a SEQUENCE holding the
            // ContentInfo.
            ASN1Primitive object = provider.readObject(stream);
            if (!(object instanceof ASN1Sequence)) {
                throw new SMIMEException("Invalid signature data", "root DER is not a DER sequence");
            }
            org.bouncycastle.asn1.cms.ContentInfo objectId = org.bouncycastle.asn1.cms.ContentInfo.getInstance(object);
            // Only the PKCS#7 envelopedData content type is accepted; signed data or any other
            // type is rejected with SMIMEException.
            if (!org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.envelopedData.equals(objectId.getContentType())) {
                throw new SMIMEException("Invalid signature data", "invalid object id " + objectId.getContentType());
            }
            try {
                // EnvelopedData.getInstance reports a malformed structure as
                // IllegalArgumentException, which is turned into SMIMEException here.
                signedData = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(objectId.getContent());
                return;
            } catch (IllegalArgumentException e1) {
                throw new SMIMEException("Invalid signature data", "Failed to create SignedData object: " +
                        e1.getMessage());
            }
        } finally {
            try {
                // Runs on success and on every exception path; a failure to close is ignored.
                stream.close();
            } catch (IOException e) { /* do nothing */ }
        }
    }

    public CmsMessage(org.bouncycastle.asn1.cms.EnvelopedData signedData) {
        this.signedData = signedData;
    }

    public void writeTo(OutputStream stream) throws IOException {
        // Rebuilds the outer ContentInfo with the envelopedData type, the inverse of the parsing
        // constructor, and writes its ASN.1 encoding without closing the stream.
        org.bouncycastle.asn1.cms.ContentInfo topLevelSeq =
                new org.bouncycastle.asn1.cms.ContentInfo(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.envelopedData, signedData);
        topLevelSeq.encodeTo(stream);
    }


    public org.bouncycastle.asn1.cms.EncryptedContentInfo getContentInfo() {
        return signedData.getEncryptedContentInfo();
    }

    /**
     * Returns the recipientInfos present in the message as an array. Returns an empty array if no recipientInfos found.
     */
    public org.bouncycastle.asn1.cms.RecipientInfo[] getRecipientInfos() {
        org.bouncycastle.asn1.ASN1Set infos = signedData.getRecipientInfos();
        // The array is sized from the set, so an empty set gives a zero-length array and the loop
        // fills every slot in set order.
        org.bouncycastle.asn1.cms.RecipientInfo[] result = new org.bouncycastle.asn1.cms.RecipientInfo[infos.size()];
        Enumeration infoItems = infos.getObjects();
        int ix = 0;
        while (infoItems.hasMoreElements()) {
            result[ix] = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(infoItems.nextElement());
            ix++;
        }
        return result;
    }

    /**
     * Returns a set of recipients for which the message contains recipientInfos. Recipients of an unsupported type
     * are represented by a message naming that type.
     */
    public java.util.Collection getRecipients() {
        org.bouncycastle.asn1.cms.RecipientInfo[] recipientInfos = getRecipientInfos();

        java.util.Collection recipients = new java.util.ArrayList();
        for (int i = 0; i < recipientInfos.length; i++) {
            org.bouncycastle.asn1.cms.RecipientInfo recipientInfo = recipientInfos[i];
            StringBuffer issuerAndSerial = new StringBuffer();
            ASN1Encodable type = recipientInfo.getInfo();
            // Only key-transport recipients are resolved; any other RecipientInfo choice becomes a
            // text entry.
            if (type instanceof org.bouncycastle.asn1.cms.KeyTransRecipientInfo) {
                org.bouncycastle.asn1.cms.KeyTransRecipientInfo keyTransRecipientInfo = (org.bouncycastle.asn1.cms.KeyTransRecipientInfo) type;
                org.bouncycastle.asn1.cms.RecipientIdentifier keyTransInfo = keyTransRecipientInfo.getRecipientIdentifier();
                // The recipient identifier is turned into a filter, and certificates matching it
                // are searched with findCertificatesSecondaryFirst.
                FilterInfo filterInfo = RemoteSmimelibUtils.keyTransRecipientFilter(keyTransInfo);
                java.util.Collection candidates =
                        CertificateLookup.findCertificatesSecondaryFirst(new FilterInfoSelector(filterInfo));
                if (candidates.isEmpty()) {
                    // With no local match the raw identifier object is added instead, so the
                    // collection can mix certificates, identifier objects and strings.
                    recipients.add(keyTransInfo.getId());
                } else {
                    java.util.Iterator iterator = candidates.iterator();
                    while(iterator.hasNext()) {
                        Object candidate = iterator.next();
                        // Keeps a certificate once even when several RecipientInfos match it;
                        // contains is a linear scan of the list.
                        if (!recipients.contains(candidate)) {
                            recipients.add(candidate);
                        }
                    }
                }
            } else {
                issuerAndSerial.append("Unknown recipient type ").append(recipientInfo.getInfo());
                recipients.add(issuerAndSerial.toString());
            }
        }

        return recipients;
    }

    /**
     * Finds a key that can be used to decrypt this message.
     *
     * @return An instance of {@link DecryptionInfo} containing the decryptor and the matching RecipientInfo, or
     *         <code>null</code> if no RecipientInfo matches any of the keys.
     * @throws CryptoEngineException An exception thrown by encryption engine
     */
    public DecryptionInfo findDecryptor() throws CryptoEngineException {
        // Returns on the first key-transport RecipientInfo, in set order, whose identifier matches
        // a key in the library key store; entries of other types are skipped.
        org.bouncycastle.asn1.ASN1Set infos = signedData.getRecipientInfos();

        Enumeration infoItems = infos.getObjects();
        while (infoItems.hasMoreElements()) {
            org.bouncycastle.asn1.cms.RecipientInfo recipientInfo = org.bouncycastle.asn1.cms.RecipientInfo.getInstance(infoItems.nextElement());
            ASN1Encodable recipientType = recipientInfo.getInfo();

            if (!(recipientType instanceof org.bouncycastle.asn1.cms.KeyTransRecipientInfo)) {
                continue;
            }

            org.bouncycastle.asn1.cms.KeyTransRecipientInfo keyTrans = (org.bouncycastle.asn1.cms.KeyTransRecipientInfo) recipientType;
            FilterInfo filter = RemoteSmimelibUtils.keyTransRecipientFilter(keyTrans.getRecipientIdentifier());

            FilterInfoKeySlotSelectionStrategy strategy = new FilterInfoKeySlotSelectionStrategy(filter);
            // findKey gives null when no slot matches, and the loop moves on to the next
            // RecipientInfo.
            KeyEntry entry = SmimeLibrary.getKeyStore().findKey(strategy);

            if (entry != null) {
                // The decryptor is built for the RecipientInfo's key encryption algorithm; a
                // CryptoEngineException here propagates instead of trying the remaining entries.
                final org.bouncycastle.operator.AsymmetricKeyUnwrapper decryptor = entry.createDecryptor(keyTrans.getKeyEncryptionAlgorithm());
                return new DecryptionInfo(decryptor, keyTrans);
            }
        }
        return null;
    }


    /**
     * @return Error message or null if cipher type is supported.
     */
    public String getCipherError() {
        try {
            // A null cipher is treated like a creation failure, so both cases return message 109.
            if (CipherFactory.createCipher(getContentInfo().getContentEncryptionAlgorithm()
) == null) {
                throw new OperatorCreationException("Failed to create cipher");
            }
        } catch (OperatorCreationException e) {
            return SmimeLibrary.getMessage(109);
        }
        return null;
    }

    public int getEncryptionStrength() {
        // Key strength of the content encryption algorithm as reported by CipherFactory.
        return CipherFactory.getKeyStrength(getContentInfo().getContentEncryptionAlgorithm()
);
    }
}
