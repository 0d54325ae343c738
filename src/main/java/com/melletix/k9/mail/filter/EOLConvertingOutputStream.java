package com.melletix.k9.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every line end (LF, CR or CRLF) as CRLF, the form MIME requires.
 */
public class EOLConvertingOutputStream extends FilterOutputStream {
    private int lastChar;

    public EOLConvertingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (oneByte == '\n') {
            if (lastChar != '\r') {
                out.write('\r');
            }
        } else if (lastChar == '\r') {
            out.write('\n');
        }
        out.write(oneByte);
        lastChar = oneByte;
    }

    /**
     * Ends a last line that stopped at a CR, then closes.
     */
    @Override
    public void close() throws IOException {
        if (lastChar == '\r') {
            out.write('\n');
            lastChar = '\n';
        }
        super.close();
    }
}
