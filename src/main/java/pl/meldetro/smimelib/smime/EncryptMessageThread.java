package pl.meldetro.smimelib.smime;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.operator.OperatorCreationException;

import pl.meldetro.contrib.bc.content.EncryptedContentProducer;
import pl.meldetro.contrib.bc.content.LazyEncryptedContent;
import pl.meldetro.contrib.bc.operator.cipher.BlockCipherFactory;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.log.OperationLog;

/**
 * Background thread which produces a CMS EnvelopedData object for the recipients
 * of a mail message and writes it to an output stream.
 */
public class EncryptMessageThread extends ListenerThread {

  /**
   * Content type of the encrypted content.
   */
  private static final org.bouncycastle.asn1.ASN1ObjectIdentifier contentTypeOid = org.bouncycastle.asn1.cms.CMSObjectIdentifiers.data;

  /**
   * Source of content encryption keys and IVs.
   */
  private static final SecureRandom keyRandom = new SecureRandom();

  private final org.logicprobe.LogicMail.message.MimeMessagePart message;
  private final org.logicprobe.LogicMail.message.MessageEnvelope mailMessage;

  private OutputStream outputStream;

  private StreamWriter dataSource;
  /**
   * Sets the padded length computed in buildEnvelope. It is replaced by the array length when the
   * data comes from bytes.
   */
  private int dataLength;
  private final byte[] dataBytes;

  /**
   * Provides the key encryption algorithm.
   */
  private final SecurityPolicy recipients;
  private final CertificateCache certificateSource;

  /**
   * Create a thread to encrypt data.
   *
   * @param listener          receives all notifications about running this thread
   * @param mailMessage       Mail Message with the addresses to resolve
   * @param dataSource        source of plaintext data to write and encrypt to outputStream
   * @param dataLength        length of data source (total stream length) to generate padding for
   * @param outputStream      where the resulting ASN1 structure should be saved
   * @param recipients        provides the key encryption algorithm
   * @param certificateSource to find matching certificates for recipient addresses
   */
  public EncryptMessageThread(StatusListener listener,
                              org.logicprobe.LogicMail.message.MessageEnvelope mailMessage,
                              StreamWriter dataSource,
                              int dataLength,
                              final OutputStream outputStream,
                              final SecurityPolicy recipients,
                              CertificateCache certificateSource) {
    super(listener);
    this.mailMessage = mailMessage;
    this.dataSource = dataSource;
    this.dataLength = dataLength;
    this.outputStream = outputStream;
    this.dataBytes = null;
    this.message = null;
    this.recipients = recipients;
    this.certificateSource = certificateSource;
  }

  /**
   * Encrypts the message and reports the outcome to the listener.
   */
  public void run() {
    // Same license gate as decryption: checked before the operation log begins.
    if (!LicenseSettings.isLicensed()) {
      listener.notify(LicenseSettings.getDisplayName(), 4, null);
      return;
    }
    final OperationLog stopWatch = SmimeLibrary.getOperationLog();
    stopWatch.begin(4, SmimeLibrary.getMessage(3));
    try {
      java.util.Set recipientAddresses = CertificateLookup.collectRecipients(mailMessage, true);
      stopWatch.checkpoint();

      prepareData();
      stopWatch.checkpoint();
      // encrypt
      CmsMessage encryptedEnvelope = buildEnvelope(recipientAddresses);
      stopWatch.checkpoint();

      encryptedEnvelope.writeTo(outputStream);
      stopWatch.checkpoint();

      listener.notify(SmimeLibrary.getMessage(103), 2, null);
    } catch (Exception e) {
      listener.notify(SmimeLibrary.getMessage(104), 4, e);
    } finally {
      stopWatch.end();
    }
  }

  /**
   * Perform a message-to-stream conversion if needed.
   * Obtain the message in any way we may have it
   * and use the {@link StreamWriter} to write() later on
   *
   * @throws IllegalArgumentException if the thread has been initialized with dataStream and message both equal to null
   */
  private void prepareData() {
    // A given dataSource is used as is, with the caller's dataLength. Only the fallback recomputes
    // dataLength from the byte array.
    if (dataSource == null) {
      byte[] bytes;
      if (this.message == null) {
        bytes = this.dataBytes;
      } else {
        bytes = new org.logicprobe.LogicMail.message.MimeMessageWriter(this.message).toMimeString(false).getBytes();
      }
      if (bytes != null) {
        dataSource = new ByteArrayDataSource(this,
            bytes);
        dataLength = bytes.length;
      } else {
        // Reached when no data source, message or byte array was given.
        throw new IllegalArgumentException("EncryptMessageThread must be initialized with either data stream, byte array or message!");
      }
    }
  }

  /**
   * Create the BouncyCastle producer objects to write a valid,
   * encrypted and padded CMS Enveloped Data
   *
   */
  private CmsMessage buildEnvelope(java.util.Set emailAddresses)
      throws SMIMEException {
    // collects the recipient infos and the encrypted content
    EnvelopedDataBuilder envelopedDataContainer = new EnvelopedDataBuilder();
    // find the certificates of all recipients
    java.util.Set recipientCertificates = CertificateLookup.resolveRecipients(emailAddresses,
        org.bouncycastle.util.Strings.toLowerCase(mailMessage.from[0]).toLowerCase(), false, certificateSource);

    // algorithm used to encrypt the content
    org.bouncycastle.asn1.ASN1ObjectIdentifier keyEncryptionId = recipients.getEncryptionOid();
    org.bouncycastle.asn1.x509.AlgorithmIdentifier keyEncryptionAlg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(keyEncryptionId);

    org.bouncycastle.crypto.params.ParametersWithIV keyMaterial;
    try {
      // One random key and IV per message, generated before any recipient info is built.
      keyMaterial = deriveKeyMaterial(keyEncryptionAlg);
    } catch (OperatorCreationException e) {
      throw new SMIMEException(SmimeLibrary.getMessage(105),
          e.getMessage(), e);
    } catch (CryptoEngineException e) {
      throw new SMIMEException(SmimeLibrary.getMessage(106),
          e.getMessage(), e);
    }

    // create a recipient info for each of the recipient certificates
    Object[] recipientsArray = recipientCertificates.toArray();
    try {
      // Every recipient gets a recipient info wrapping the same content key. An IOException or
      // CMSException for any recipient aborts the whole envelope.
      for (int i = 0; i < recipientsArray.length; i++) {
        // for each of them, call the BouncyCastle API to generate
        // a matching recipientInfo asn1 sequence and add it to the
        // previously initiated container
        org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator infobuilder = new org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator(
            (org.bouncycastle.cert.X509CertificateHolder) recipientsArray[i]);
        // symmetric content key, encrypted for each recipient
        org.bouncycastle.crypto.params.KeyParameter realKeyMaterial = (org.bouncycastle.crypto.params.KeyParameter) keyMaterial.getParameters();
        envelopedDataContainer.addRecipientInfo(infobuilder
            .generate(new org.bouncycastle.operator.GenericKey(realKeyMaterial.getKey())));
      }
    } catch (IOException ioEx) {
      throw new SMIMEException(SmimeLibrary.getMessage(107), ioEx.getMessage(), ioEx);
    } catch (CMSException cmsex) {
      throw new SMIMEException(SmimeLibrary.getMessage(107), cmsex.getMessage(), cmsex);
    }
    // cipher engine for the content encryption algorithm
    BlockCipher engine;
    try {
      // This engine supplies the block size and is also used by the content producer below.
      engine = BlockCipherFactory.create(keyEncryptionAlg);
    } catch (Exception e) {
      throw new SMIMEException(SmimeLibrary.getMessage(108), e.getMessage(), e);
    }
    org.bouncycastle.asn1.x509.AlgorithmIdentifier contentEncryptionAlg = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
        keyEncryptionAlg.getAlgorithm(),
        new DEROctetString(keyMaterial.getIV()));

    // generate the stream of encrypted and padded payload to write the
    // envelopedData with
    int blockSize = engine.getBlockSize();
    // length of the padded output
    int estimatedLength = (dataLength / blockSize + 1)
        * blockSize;
    // prepare a producer to actually generate the ciphertext
    EncryptedContentProducer ecmsProducer = new EncryptedContentProducer(
        dataSource,
        engine,
        keyMaterial);
    LazyEncryptedContent bufferedEcmsOut = new LazyEncryptedContent(
        estimatedLength, ecmsProducer);
    envelopedDataContainer.setContentInfo(new org.bouncycastle.asn1.cms.EncryptedContentInfo(
        contentTypeOid,
        contentEncryptionAlg,
        bufferedEcmsOut));

    return envelopedDataContainer.build();
  }

  /**
   * Generate a fresh random symmetric key and IV for this message.
   *
   * @param contentEncryptionAlgId alg Identifier of the symmetric algorithm the key will be used with
   * @return the key parameters with the IV
   */
  private org.bouncycastle.crypto.params.ParametersWithIV deriveKeyMaterial(
      org.bouncycastle.asn1.x509.AlgorithmIdentifier contentEncryptionAlgId) throws OperatorCreationException, CryptoEngineException {
    BlockCipher cipherEngine = BlockCipherFactory.create(contentEncryptionAlgId);

    // keySize is in bits, so 128 gives a 16-byte key. The IV is one cipher block long.
    short keySize = (short) org.bouncycastle.operator.DefaultSecretKeySizeProvider.INSTANCE.getKeySize(contentEncryptionAlgId.getAlgorithm());

    byte[] derivedKeyBytes = new byte[keySize / 8];
    // Key and IV both come from the shared SecureRandom, so each call yields fresh values.
    keyRandom.nextBytes(derivedKeyBytes);
    byte[] iv = new byte[cipherEngine.getBlockSize()]
;
    keyRandom.nextBytes(iv);

    org.bouncycastle.crypto.params.KeyParameter key = new org.bouncycastle.crypto.params.KeyParameter(derivedKeyBytes);
    return new org.bouncycastle.crypto.params.ParametersWithIV(key, iv);
  }
}
