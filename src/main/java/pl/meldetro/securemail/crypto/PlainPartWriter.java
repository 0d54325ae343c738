/*
 * Writes a MIME part unchanged into the encryption library's stream through a buffer, flushing so
 * the last buffered bytes arrive before write returns; unlike CancellablePartWriter it never
 * checks for cancellation.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.Part;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import pl.meldetro.smimelib.smime.StreamWriter;

class PlainPartWriter implements StreamWriter {
    final SignAndEncryptHelper helper;
    final Part part;
    PlainPartWriter(SignAndEncryptHelper helper, Part part) {
        this.helper = helper;
        this.part = part;
    }

    @Override
    public void write(OutputStream os) throws Exception {
        OutputStream bufferedOs = new BufferedOutputStream(os);
        part.writeTo(bufferedOs);
        bufferedOs.flush();
    }
}
