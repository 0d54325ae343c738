package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.filter.Base64OutputStream;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

import pl.meldetro.contrib.k9.mail.FileBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body kept in a temporary file. The file holds the content in the transfer encoding it arrived
 * in, or unencoded while no encoding is set: it reads back decoded, and is written out as it is
 * held, or in base64 when it is held unencoded.
 */
public class BinaryTempFileBody extends FileBody {
    private static File sTempDirectory;

    private String mEncoding;

    /**
     * The directory for the files; the system temporary directory while none is set. The
     * application sets it when it starts.
     */
    public static void setTempDirectory(File tempDirectory) {
        sTempDirectory = tempDirectory;
    }

    public static File getTempDirectory() {
        return sTempDirectory;
    }

    /**
     * The transfer encoding of what is held, as its Content-Transfer-Encoding names it.
     */
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getEncoding() {
        return mEncoding;
    }

    /**
     * A new temporary file for the content; what was held before is dropped.
     */
    public OutputStream getOutputStream() throws IOException {
        if (getFile() != null) {
            getFile().delete();
        }
        setFile(File.createTempFile("body", null, sTempDirectory));
        getFile().deleteOnExit();
        return new FileOutputStream(getFile());
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            InputStream in = new FileInputStream(getFile());
            if ("base64".equalsIgnoreCase(mEncoding)) {
                return new Base64InputStream(in);
            } else if ("quoted-printable".equalsIgnoreCase(mEncoding)) {
                return new QuotedPrintableInputStream(in);
            }
            return in;
        } catch (IOException ioe) {
            throw new MessagingException("Unable to open body", ioe);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = new FileInputStream(getFile());
        try {
            if (isEncoded()) {
                copy(in, out);
            } else {
                Base64OutputStream base64Out = new Base64OutputStream(new TextBody.NonClosingOutputStream(out));
                copy(in, base64Out);
                base64Out.close();
            }
        } finally {
            in.close();
        }
    }

    private boolean isEncoded() {
        return mEncoding != null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    @Override
    public long getSize() throws Exception {
        long length = getFile().length();
        return isEncoded() ? length : new com.melletix.k9.mail.filter.Base64().getEncodedLength(length);
    }
}
