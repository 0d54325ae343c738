package pl.meldetro.smimelib.smime;

import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.crypto.BlockCipher;

import pl.meldetro.contrib.bc.crypto.engines.CryptoEngineRuntimeException;
import pl.meldetro.contrib.bc.operator.cipher.BlockCipherFactory;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.log.OperationLog;

/**
 * A thread which decrypts the encrypted content of a {@link CmsMessage} and
 * passes the decrypted stream to a {@link StreamConsumer}.
 * Progress and outcome is reported to a provided StatusListener.
 */
public class DecryptMessageThread extends ListenerThread {

  private StreamConsumer consumer;
  private final CmsMessage request;

  /**
   * A thread which decrypts the EnvelopedData from CmsMessage argument using the decryptor
   * found for the message.
   *
   * @param body     message object containing input stream for encrypted data.
   * @param consumer receives the decrypted data stream
   * @param listener a callback command object
   */
  public DecryptMessageThread(CmsMessage body, StreamConsumer consumer, StatusListener listener) {
    super(listener);
    this.request = body;
    this.consumer = consumer;
  }

  /**
   * Runs the message processing.
   * In case of decryption failure the object calls
   * {@link StatusListener#notify(String, int, Object)}
   */
  public void run() {
    // Checked before the operation log begins, so an unlicensed call neither begins nor ends a log
    // entry.
    if (!LicenseSettings.isLicensed()) {
      listener.notify(LicenseSettings.getDisplayName(), 4, null);
      return;
    }
    OperationLog stopWatch = SmimeLibrary.getOperationLog();
    stopWatch.begin(6, SmimeLibrary.getMessage(9));
    try {
      // find the decryptor whose private key fits one of the recipient infos, if any
      DecryptionInfo decryptionInfo;
      try {
        decryptionInfo = request.findDecryptor();
        if (decryptionInfo == null) {
          // A null result is turned into an exception, so both cases report message 100.
          throw new CryptoEngineException(SmimeLibrary.getMessage(99));
        }
      } catch (CryptoEngineException cee) {
        listener.notify(SmimeLibrary.getMessage(100), 4, null);
        return;
      }

      stopWatch.checkpoint();
      // unpack envelopedData from the envelope object
      org.bouncycastle.asn1.cms.EncryptedContentInfo contentInfo = request.getContentInfo();
      // now, from the pieces of information derive the piece of information
      // needed to decrypt the content.
      org.bouncycastle.operator.GenericKey decryptorProvider;
      try {
        decryptorProvider = decryptionInfo.decryptor.generateUnwrappedKey(
            contentInfo.getContentEncryptionAlgorithm(),
            decryptionInfo.recipientInfo.getEncryptedKey().getOctets());
      } catch (CryptoEngineRuntimeException certe) {
        listener.notify(SmimeLibrary.getMessage(101), 4, certe.getWrappedException().getMessage());
        return;
      } catch (Exception e) {
        listener.notify(SmimeLibrary.getMessage(101), 4, e);
        return;
      }
      stopWatch.checkpoint();

      org.bouncycastle.crypto.params.KeyParameter sharedKey = (org.bouncycastle.crypto.params.KeyParameter) decryptorProvider.getRepresentation();

      BlockCipher engine;
      try {
        engine = BlockCipherFactory.create(contentInfo.getContentEncryptionAlgorithm());
      } catch (Exception e) {
        listener.notify(SmimeLibrary.getMessage(101), 4, e);
        return;
      }
      stopWatch.checkpoint();

      ASN1Encodable aparam = contentInfo.getContentEncryptionAlgorithm().getParameters();
      // Anything but the expected parameter type, null included, fails with message 102 and skips
      // decryption. The finally block still ends the log.
      if (aparam == null || !(aparam instanceof org.bouncycastle.asn1.ASN1OctetString))
        listener.notify(SmimeLibrary.getMessage(101), 4, new Exception(SmimeLibrary.getMessage(102)));
      else {
        byte[] iv = ((org.bouncycastle.asn1.ASN1OctetString) aparam).getOctets();
        org.bouncycastle.crypto.params.ParametersWithIV params = new org.bouncycastle.crypto.params.ParametersWithIV(sharedKey, iv);
        stopWatch.checkpoint();

        InputStream encStream = contentInfo.getEncryptedContent().getOctetStream();

        try {
          org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher cipher = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(engine,
              new org.bouncycastle.crypto.paddings.PKCS7Padding());
          cipher.init(false, params);

          org.bouncycastle.crypto.io.CipherInputStream decryptedStream = new org.bouncycastle.crypto.io.CipherInputStream(encStream, cipher);
          // Errors raised while the consumer reads the decrypting stream are reported here as
          // message 101.
          consumer.consume(decryptedStream);
        } catch (Exception e) {
          listener.notify(SmimeLibrary.getMessage(101), 4, e);
          return;
        }
        stopWatch.checkpoint();
        // Success carries no message text.
        listener.notify(null, 2, null);
        stopWatch.checkpoint();
      }
    } finally {
      // Ends the log entry on every path after begin, including each early return.
      stopWatch.end();
    }
  }

}
