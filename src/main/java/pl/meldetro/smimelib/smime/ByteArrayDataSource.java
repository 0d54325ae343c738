/*
 * Adapts an in-memory byte array to StreamWriter: each write call copies the entire array into the
 * given output stream.
 */
package pl.meldetro.smimelib.smime;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

class ByteArrayDataSource implements StreamWriter {
    final EncryptMessageThread owner;
    final byte[] data;

    ByteArrayDataSource(EncryptMessageThread owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    public void write(OutputStream os) throws Exception {
        org.apache.commons.io.IOUtils.copy(new ByteArrayInputStream(data), os);
    }
}
