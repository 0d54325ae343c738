/*
 * Holds the parts of a multipart body together with its boundary, subtype and Content-Type string,
 * built either from a parsed Content-Type whose boundary is kept or anew with a random boundary.
 * MimeParser fills the parts, preamble and epilogue while reading; writeTo lays them out between
 * delimiter lines, and getInputStream and getSize both run writeTo into memory.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Random;

/**
 * A MIME multipart body: its parts between boundary lines, with the text before the first
 * (preamble) and after the last (epilogue) kept as read.
 */
public class MimeMultipart extends Multipart {
    private static final byte[] CRLF = {'\r', '\n'};

    protected byte[] mPreamble;

    protected byte[] mEpilogue;

    protected String boundary;

    protected String mSubType;

    /**
     * A multipart/mixed with a new boundary.
     */
    public MimeMultipart() throws MessagingException {
        boundary = generateBoundary();
        setSubType("mixed");
    }

    /**
     * A multipart of the given Content-Type, which names its boundary.
     */
    public MimeMultipart(String contentType) throws MessagingException {
        this.mContentType = contentType;
        try {
            // For multipart/alternative; boundary="x" the text before ';' splits into multipart
            // and alternative; a type with no '/' makes the [1] fail, which the catch turns into a
            // MessagingException.
            mSubType = MimeUtility.getHeaderParameter(contentType, null).split("/")[1];
            boundary = MimeUtility.getHeaderParameter(contentType, "boundary");
            if (boundary == null) {
                throw new MessagingException("MultiPart does not contain boundary: " + contentType);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new MessagingException("Invalid MultiPart Content-Type; must contain subtype and boundary. ("
                    + contentType + ")");
        }
    }

    private static String generateBoundary() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder("----");
        // Thirty base-36 digits after four dashes give a 34-character boundary; uppercasing turns
        // the letters a to z that Integer.toString yields into A to Z.
        for (int i = 0; i < 30; i++) {
            sb.append(Integer.toString(random.nextInt(36), 36));
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    public String getBoundary() {
        return boundary;
    }

    public byte[] getPreamble() {
        return mPreamble;
    }

    public void setPreamble(byte[] preamble) {
        this.mPreamble = preamble;
    }

    public byte[] getEpilogue() {
        return mEpilogue;
    }

    public void setEpilogue(byte[] epilogue) {
        this.mEpilogue = epilogue;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    public void setSubType(String subType) {
        this.mSubType = subType;
        // The Content-Type is rebuilt from the subtype and boundary only, so on a parsed multipart
        // any other parameters of the Content-Type that was read are replaced.
        mContentType = String.format("multipart/%s; boundary=\"%s\"", subType, boundary);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // Each part opens with --boundary and CRLF and is followed by CRLF, so the CRLF before the
        // next delimiter belongs to the delimiter line; the closing delimiter adds -- and a CRLF,
        // and the epilogue follows unchanged.
        byte[] delimiter = ("--" + boundary).getBytes("US-ASCII");
        if (mPreamble != null) {
            out.write(mPreamble);
            out.write(CRLF);
        }
        for (BodyPart bodyPart : mParts) {
            out.write(delimiter);
            out.write(CRLF);
            bodyPart.writeTo(out);
            out.write(CRLF);
        }
        out.write(delimiter);
        out.write('-');
        out.write('-');
        out.write(CRLF);
        if (mEpilogue != null) {
            out.write(mEpilogue);
        }
        out.flush();
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Unable to write multipart", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public long getSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.size();
    }
}
