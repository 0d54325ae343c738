/*
 * Serialises a MIME part into the stream the encryption library supplies, passing every write
 * through CancellableOutputStream so the helper's cancel checker can stop the copy.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.Part;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import pl.meldetro.smimelib.smime.StreamWriter;

class CancellablePartWriter implements StreamWriter {
    final SignAndEncryptHelper helper;
    final Part part;
    CancellablePartWriter(SignAndEncryptHelper helper, Part part) {
        this.helper = helper;
        this.part = part;
    }

    @Override
    public void write(OutputStream os) throws Exception {
        CancellableOutputStream cancellableOs = new CancellableOutputStream(os, helper.cancelChecker);
        // The buffer sits above the cancellable stream, so the check runs once per buffer drain
        // (8192 bytes by default) rather than once per byte.
        OutputStream bufferedOs = new BufferedOutputStream(cancellableOs);
        part.writeTo(bufferedOs);
        bufferedOs.flush();
    }
}
