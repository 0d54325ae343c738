/*
 * Feeds a MIME part to the signer with line endings converted, and tees the same converted bytes
 * into a second stream, so the helper keeps an exact copy of the bytes that were signed.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.filter.EOLConvertingOutputStream;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.TeeOutputStream;

import pl.meldetro.smimelib.smime.StreamWriter;

class EolPartWriter implements StreamWriter {
    final SignAndEncryptHelper helper;
    final OutputStream outputStream;
    final Part part;

    EolPartWriter(SignAndEncryptHelper helper, OutputStream outputStream, Part part) {
        this.helper = helper;
        this.outputStream = outputStream;
        this.part = part;
    }

    @Override
    public void write(OutputStream os) throws Exception {
        TeeOutputStream teeOut = new TeeOutputStream(os, outputStream);
        OutputStream out = new BufferedOutputStream(teeOut);
        // Conversion is outermost, so both branches of the tee receive converted bytes; the flush
        // below pushes buffered data to both, while closing the copy stream is left to the caller.
        out = new EOLConvertingOutputStream(out);
        part.writeTo(out);
        out.flush();
    }
}
