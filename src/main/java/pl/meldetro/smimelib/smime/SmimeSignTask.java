/*
 * Signs outgoing message data with the sender's private key and hands the resulting SignedMessage
 * to a callback, reporting through the listener and the operation log. run finds the key entry for
 * the first From address and gathers the recipients' encryption certificates to learn their S/MIME
 * capabilities. If the configured algorithms are not supported, it asks the listener before
 * signing. buildSignedData then chooses which certificates to embed and adds a signer info, which
 * buildSignerInfo produces by streaming the data source through a BouncyCastle signer. Each
 * rejected or failed run ends in one status-4 notification; success reports status 2 with the
 * callback's result.
 */
package pl.meldetro.smimelib.smime;

import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.operator.OperatorCreationException;

import pl.meldetro.contrib.bc.crypto.engines.CryptoEngineRuntimeException;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;
import pl.meldetro.smimelib.crypto.cert.KeySlotStrategy;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.exception.KeySlotException;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;
import pl.meldetro.smimelib.log.OperationLog;

public class SmimeSignTask extends ListenerThread
{
    /**
     * Used both for the encapsulated ContentInfo and for the signer info, so the two content types
     * agree.
     */
    private static final org.bouncycastle.asn1.ASN1ObjectIdentifier DATA_CONTENT_TYPE = org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data;

    /**
     * Identity sentinel sent as details when no signing key is found; it carries no data.
     */
    public static final Object NO_RESULT = new Object();

    private final StreamWriter dataSource;
    private final SignatureHandler callback;
    private final org.logicprobe.LogicMail.message.MessageEnvelope arguments;
    private final String recipient;
    private final SecurityPolicy signingParams;
    private final CertificateCache certStore;

    public SmimeSignTask(StatusListener listener, StreamWriter dataSource,
                         org.logicprobe.LogicMail.message.MessageEnvelope arguments, SignatureHandler callback,
                         SecurityPolicy signingParams, CertificateCache certStore)
    {
        super(listener);
        this.dataSource = dataSource;
        this.callback = callback;
        this.arguments = arguments;
        // The first element of arguments.from names the signer; an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        this.recipient = arguments.from[0];
        this.signingParams = signingParams;
        this.certStore = certStore;
    }

    @Override
    public void run()
    {
        String msg;
        // Without a license nothing is logged or signed; only the license display name is
        // reported.
        if (!LicenseSettings.isLicensed())
            listener.notify(LicenseSettings.getDisplayName(), 4, null);
        else
        {
            OperationLog log = SmimeLibrary.getOperationLog();
            log.add(4, SmimeLibrary.getMessage(2));
            try
            {
                // The address is lower-cased before choosing the key slot, so the key lookup
                // ignores the case of the From address.
                String emailAddress = org.bouncycastle.util.Strings.toLowerCase(recipient).toLowerCase();
                KeySlotStrategy keySlot = RemoteSmimelibUtils.keySlotStrategyForEmail(emailAddress, certStore);
                KeyEntry keyEntry;
                keyEntry = SmimeLibrary.getKeyStore().findKeyEntry(keySlot);
                // This return and the one after a declined prompt are inside the try, so the
                // finally block still finishes the operation log.
                if (keyEntry == null)
                {
                    listener.notify(SmimeLibrary.getMessage(116) + emailAddress,
                            4, NO_RESULT);
                    return;
                }
                log.step();

                java.util.Set encryptionCertificates = null;
                boolean encryptionCertsMissing = false;
                // A failure to resolve recipient certificates does not stop signing; it only
                // switches to default capabilities below.
                java.util.Set recipientTokens = CertificateLookup.collectRecipients(arguments, true);
                try
                {
                    encryptionCertificates = CertificateLookup.resolveRecipients(recipientTokens,
                            emailAddress, false, certStore);
                }
                catch (SMIMEException e)
                {
                    if (MLog.enabled) MLog.log(MLog.tagOf(this), "Failed to collect recipients' certs: " + e.getMessage());
                    encryptionCertsMissing = true;
                }

                // Check supported standards & settings
                SmimeCapabilities peerCapabilities;
                if (encryptionCertsMissing)
                    peerCapabilities = SmimeCapabilities.getInstance(false);
                else
                    peerCapabilities = SmimeCapabilities.fromCertificates(encryptionCertificates);
                // The prompt text looks up algorithm names by index in the CryptoAlgorithms
                // arrays, with a second pair of names from security mode 2 upward. An index
                // outside an array throws and is reported by the catch below.
                if (!SmimeCapabilities.supports(signingParams, peerCapabilities))
                {
                    // Settings and peer capabilities don't match - ask
                    StringBuffer buf = new StringBuffer();
                    buf.append(SmimeLibrary.getMessage(117)).
                            append(CryptoAlgorithms.getCipherAlgorithmNames()[signingParams.
                                    getHashAlgorithm()]).
                            append(SmimeLibrary.getMessage(118));
                    if (signingParams.getSecurityMode() >= 2)
                        buf.append(SmimeLibrary.getMessage(119)).
                                append(CryptoAlgorithms.getSignatureAlgorithmNames()[signingParams.
                                        getEncryptionStrength()]).
                                append(SmimeLibrary.getMessage(120));
                    buf.append(SmimeLibrary.getMessage(121)).
                            append(CryptoAlgorithms.getCipherAlgorithmNames()[peerCapabilities.
                                    getSignatureLevel()]).
                            append(SmimeLibrary.getMessage(122));
                    if (signingParams.getSecurityMode() >= 2)
                        buf.append(SmimeLibrary.getMessage(123)).
                                append(CryptoAlgorithms.getSignatureAlgorithmNames()[peerCapabilities.
                                        getCipherLevel()]).
                                append(SmimeLibrary.getMessage(124));
                    buf.append(SmimeLibrary.getMessage(125));
                    msg = buf.toString();
                    // Ask: yes -> go ahead, no -> quit
                    int choice = 841024;
                    if (!listener.isEnabled(msg, choice))
                    {
                        // A declined prompt reports status 4 with a null message and no details.
                        listener.notify(null, 4, null);
                        return;
                    }
                }
                log.step();
                // Signing starts only after the key, recipients and capabilities are settled; the
                // callback's return value becomes the success details.
                SignedMessage signedData = buildSignedData(dataSource, keyEntry, emailAddress);
                log.step();
                Object result = callback.handle(signedData);
                log.step();
                msg = SmimeLibrary.getMessage(126);
                listener.notify(msg, 2, result);
            }
            catch (Exception e)
            {
                // Any exception from key lookup, signing or the callback lands here and is passed
                // as the notification details.
                msg = SmimeLibrary.getMessage(127);
                listener.notify(msg, 4, e);
            }
            finally
            {
                log.finish();
            }
        }
    }

    private SignedMessage buildSignedData(StreamWriter dataSource, KeyEntry keyEntry,
                                          String from) throws SMIMEException, KeySlotException,
            CryptoEngineException
    {
        SignedDataBuilder signedDataBuilder = new SignedDataBuilder();
        // A ContentInfo with null content leaves eContent absent, giving a detached signature
        // whose data travels separately.
        signedDataBuilder.setDigestAlgorithm(new org.bouncycastle.asn1.cms.ContentInfo(DATA_CONTENT_TYPE, null));

        // Certificate chain processing
        org.bouncycastle.cert.X509CertificateHolder signingCert;
        try
        {
            signingCert = keyEntry.getCertificate();
        }
        catch (CryptoEngineException e)
        {
            if (MLog.enabled) MLog.log(MLog.tagOf(this), "Getting slot certificate error: " + e.getMessage());
            // A failure to read the slot certificate is rethrown as SMIMEException with message
            // 128, keeping the original as the cause.
            throw new SMIMEException(SmimeLibrary.getMessage(128), null, e);
        }
        // An empty helper array is passed, unlike CertificateCheckTask, which supplies the
        // message's embedded certificates.
        org.bouncycastle.cert.X509CertificateHolder[] chain = SmimeLibrary.getCertificateBuilder().buildChain(signingCert,
                new org.bouncycastle.cert.X509CertificateHolder[0], false);
        long status = SmimeLibrary.getCertificateBuilder().checkChainStatus(chain, (new Date()).getTime(),
                false, false);

        // The chain counts as validated when the bit with value 2 is clear: status 0 or 1 is
        // validated, status 2 or 3 is not.
        boolean signingCertValidated = (status & 2L) == 0L;

        // A validated chain of three entries adds entries 0 and 1, and a one-entry chain adds none
        // here; an unvalidated chain embeds only the signing certificate.
        if (signingParams.includeChainCertificates())
            if (signingCertValidated) // Include the chain without its root
                for (int i = 0; i < chain.length - 1; i++)
                    signedDataBuilder.addCertificate(chain[i]);
            else // Include just the signing certificate
                signedDataBuilder.addCertificate(signingCert);
        // The last chain entry is added only for a validated chain. With a one-entry chain that is
        // the signing certificate itself, and addCertificate drops it if it is already present.
        if (signingParams.includeRootCertificate() && signingCertValidated)
            // Include root cert. - only if validated chain
            signedDataBuilder.addCertificate(chain[chain.length - 1]);

        // Signed stream
        org.bouncycastle.asn1.cms.SignerIdentifier id = new org.bouncycastle.asn1.cms.SignerIdentifier(new IssuerAndSerialNumber(signingCert.toASN1Structure()));
        // The signer is identified by the issuer and serial number of the slot certificate.
        org.bouncycastle.asn1.cms.SignerInfo signerInfo = buildSignerInfo(id, from, keyEntry, dataSource);
        signedDataBuilder.addSignerInfo(signerInfo);

        return signedDataBuilder.build();
    }

    /**
     * Produces the signer info by streaming the data source once through the generator's
     * calculating output stream, then calling generate, which signs with the key entry's content
     * signer over the signed attributes built from that digest.
     */
    private org.bouncycastle.asn1.cms.SignerInfo buildSignerInfo(org.bouncycastle.asn1.cms.SignerIdentifier id, String from,
                                                          KeyEntry keyEntry, StreamWriter dataSource)
            throws SMIMEException, KeySlotException, CryptoEngineException
    {
        // Now sign and collect
        org.bouncycastle.operator.ContentSigner contentSigner = keyEntry.createContentSigner(
                signingParams.getHashAlgorithmIdentifier(), signingParams.getDigestIdentifier());

        org.bouncycastle.operator.bc.BcDigestCalculatorProvider digestCalculatorProvider = new org.bouncycastle.operator.bc.BcDigestCalculatorProvider();
        org.bouncycastle.cms.SignerInfoGeneratorBuilder infoGeneratorBuilder = new org.bouncycastle.cms.SignerInfoGeneratorBuilder(digestCalculatorProvider);
        infoGeneratorBuilder.setSignedAttributeGenerator(buildSignedAttributes());

        org.bouncycastle.cms.SignerInfoGenerator signerInfoGenerator;
        try
        {
            // An OperatorCreationException from build is rethrown as SMIMEException with message
            // 129.
            signerInfoGenerator = infoGeneratorBuilder.build(contentSigner, keyEntry.
                    getCertificate());
        }
        catch (OperatorCreationException e)
        {
            if (MLog.enabled) MLog.log(MLog.tagOf(this), "Signature error - build signerInfoGenerator: " + e.getMessage());
            throw new SMIMEException(SmimeLibrary.getMessage(129), e.getMessage(), e);
        }
        // Everything written to this stream goes into the digest, so dataSource must write exactly
        // the bytes sent as the message content.
        OutputStream signingStream = signerInfoGenerator.getCalculatingOutputStream();
        try
        {
            dataSource.write(signingStream);
        }
        catch (Exception e)
        {
            String err = e.getMessage();
            if (MLog.enabled) MLog.log(MLog.tagOf(this), "Signature error - writing dataToSign: " + err);
            throw new SMIMEException(SmimeLibrary.getMessage(129), err, e);
        }
        try
        {
            // generate must follow the write, since it signs the digest of what was streamed.
            org.bouncycastle.asn1.cms.SignerInfo signerInfo = signerInfoGenerator.generate(DATA_CONTENT_TYPE);
            return signerInfo;
        }
        catch (CryptoEngineRuntimeException e2)
        {
            Exception e = e2.getWrappedException();
            String err = e.getMessage();
            if (MLog.enabled) MLog.log(MLog.tagOf(this), "Signature error - generating: " + err);
            throw new SMIMEException(SmimeLibrary.getMessage(129), err, e);
        }
        catch (Exception e)
        {
            String err = e.getMessage();
            if (MLog.enabled) MLog.log(MLog.tagOf(this), "Signature error - generating: " + err);
            throw new SMIMEException(SmimeLibrary.getMessage(129), err, e);
        }
    }

    /**
     * Builds the signed-attribute generator with one extra attribute, S/MIME capabilities;
     * DefaultSignedAttributeTableGenerator adds standard attributes such as content type, signing
     * time and message digest itself.
     */
    private org.bouncycastle.cms.DefaultSignedAttributeTableGenerator buildSignedAttributes()
    {
        org.bouncycastle.asn1.cms.AttributeTable originalAttributes = new org.bouncycastle.asn1.cms.AttributeTable(new Hashtable());

        // Capabilities announced in the signed attributes
        org.bouncycastle.asn1.smime.SMIMECapabilityVector attrList = new org.bouncycastle.asn1.smime.SMIMECapabilityVector();
        // Capabilities are listed in the order added: ciphers from AES-256 down to triple DES,
        // then RSA and RSA-signature identifiers, then bare digests.
        attrList.addCapability(
org.bouncycastle.asn1.smime.SMIMECapability.aES256_CBC);
        attrList.addCapability(
org.bouncycastle.asn1.smime.SMIMECapability.aES192_CBC);
        attrList.addCapability(
org.bouncycastle.asn1.smime.SMIMECapability.aES128_CBC);
        attrList.addCapability(
org.bouncycastle.asn1.smime.SMIMECapability.dES_EDE3_CBC);
        attrList.addCapability(
org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption);
        attrList.addCapability(
org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption);
        attrList.addCapability(
org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption);
        attrList.addCapability(
org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha512WithRSAEncryption);
        attrList.addCapability(
org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha384WithRSAEncryption);
        attrList.addCapability(
org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256);
        attrList.addCapability(
org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1);
        attrList.addCapability(
org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512);
        attrList.addCapability(
org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha384);

        org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute smimeCapabilities = new org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute(attrList);
        // The attribute holds the capability vector as its first value, and that value alone goes
        // into the table.
        originalAttributes = originalAttributes.add(org.bouncycastle.asn1.smime.SMIMEAttributes.smimeCapabilities,
                (ASN1Encodable)smimeCapabilities.getAttrValues().getObjectAt(0));

        return new org.bouncycastle.cms.DefaultSignedAttributeTableGenerator(originalAttributes);
    }
}
