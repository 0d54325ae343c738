/*
 * An ASN.1 octet string whose contents live in a temporary file instead of a heap array: the
 * constructor copies the whole input stream into a new temp file, and the accessors read it back.
 * encodeTo and getOctets still load the complete file into a byte array, while getOctetStream
 * gives a streaming view of it.
 */
package pl.meldetro.securemail.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.io.OutputStream;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.io.Streams;

import pl.meldetro.contrib.k9.mail.FileController;

public class FileBackedAsn1Object extends DEROctetString {
    private File tempFile;

    public FileBackedAsn1Object(InputStream in) throws IOException {
        // Contents are kept in a temporary file, the superclass only gets an empty buffer
        super(new byte[]{});
        tempFile = FileController.getInstance().createTempFile();
        FileOutputStream tempOut = new FileOutputStream(tempFile);
        try {
            // Reads the input to its end; the input stream is not closed here and remains the
            // caller's to close.
            Streams.pipeAll(in, tempOut);
        } finally {
            tempOut.close();
        }
    }

    @Override
    public void encodeTo(OutputStream encoder) throws IOException {
        byte[] buffer = readTempFile();
        new DEROctetString(buffer).encodeTo(encoder);
    }

    @Override
    public byte[] getOctets() {
        byte[] result = null;
        try {
            result = readTempFile();
        } catch (IOException e) {
            // The failure is rethrown unchecked because the overridden method declares no
            // IOException.
            throw new IllegalStateException("Could not read temporary file", e);
        }
        return result;
    }

    @Override
    public InputStream getOctetStream() {

        InputStream result = null;
        try {
            // Each call opens a fresh stream positioned at the start of the file, and the caller
            // must close it.
            result = new FileInputStream(tempFile);
        } catch (IOException e) {
            throw new IllegalStateException("Could not open temporary file", e);
        }
        return result;
    }

    private byte[] readTempFile() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        FileInputStream tempIn = new FileInputStream(tempFile);
        try {
            Streams.pipeAll(tempIn, byteArrayOutputStream);
        } finally {
            tempIn.close();
        }
        return byteArrayOutputStream.toByteArray();
    }
}
