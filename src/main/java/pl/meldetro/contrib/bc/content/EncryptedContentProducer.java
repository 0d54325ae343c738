/*
 * Encrypts, in memory, the bytes a StreamWriter writes. Each produce call wraps the shared engine
 * in a fresh padded cipher and initialises it with the same key and IV.
 */
package pl.meldetro.contrib.bc.content;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

import pl.meldetro.smimelib.smime.StreamWriter;

/**
 * Encrypts what the data source writes with the given engine, key and IV (PKCS#7 padding).
 */
public class EncryptedContentProducer {
    private final StreamWriter dataSource;
    private final BlockCipher engine;
    private final ParametersWithIV keyMaterial;

    public EncryptedContentProducer(StreamWriter dataSource, BlockCipher engine, ParametersWithIV keyMaterial) {
        this.dataSource = dataSource;
        this.engine = engine;
        this.keyMaterial = keyMaterial;
    }

    /**
     * Runs the data source through the cipher; sizeHint presizes the buffer.
     */
    public byte[] produce(int sizeHint) throws Exception {
        // A new wrapper per call, and init with true for encryption, so no buffered state carries
        // over between calls.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
        cipher.init(true, keyMaterial);
        // Initial capacity is at least 32 bytes, so a sizeHint of 0 still gives 32; the buffer
        // grows past it as needed.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(sizeHint, 32));
        CipherOutputStream out = new CipherOutputStream(buffer, cipher);
        dataSource.write(out);
        // Closing runs the cipher's final step, which writes the last padded block into the
        // buffer; reading the buffer before this would drop it. With a 16-byte block, 20 input
        // bytes yield 32 output bytes.
        out.close();
        return buffer.toByteArray();
    }
}
