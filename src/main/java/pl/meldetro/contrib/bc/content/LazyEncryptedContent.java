package pl.meldetro.contrib.bc.content;

import org.bouncycastle.asn1.DEROctetString;

/**
 * The encrypted content of an EnvelopedData. Bouncy Castle encodes an octet string from the bytes
 * it holds, so the producer runs when this object is made.
 */
public class LazyEncryptedContent extends DEROctetString {

    public LazyEncryptedContent(int estimatedLength, EncryptedContentProducer producer) {
        super(produce(estimatedLength, producer));
    }

    private static byte[] produce(int estimatedLength, EncryptedContentProducer producer) {
        try {
            return producer.produce(estimatedLength);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Content encryption failed: " + e.getMessage(), e);
        }
    }
}
