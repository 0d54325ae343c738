/*
 * Exercises MIME parsing and writing end to end. A fixed multipart message is parsed into a
 * MimeBodyPart tree, split by MimeUtility.collectParts into viewable and attachment lists,
 * decoded, and written back byte for byte. Further tests cover address lists, header parameters,
 * quoted-printable and base64 round trips, and a SignedMultipart that is written, parsed again and
 * classified by SmimeClassifier. Each test builds its own input, so no state passes between tests.
 */
package com.melletix.k9.mail.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.filter.Base64;
import com.melletix.k9.mail.filter.Base64OutputStream;
import com.melletix.k9.mail.transport.AddressParser;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.meldetro.contrib.k9.mail.SignedMultipart;
import pl.meldetro.contrib.k9.mail.SmimeClassifier;

public class MimeEntityTest {
    /**
     * Lines end in CRLF, and the Subject and Content-Type headers are folded onto continuation
     * lines, so the write-back check passes only if folding and line endings are kept exactly. In
     * the text part, the trailing '=' is a quoted-printable soft line break, so the word before it
     * and the '!' on the next line join when decoded.
     */
    private static final String MESSAGE = "From: =?UTF-8?B?SsO2cmc=?= <jorg@example.com>\r\n"
            + "To: \"Doe, John\" <john@example.org>, jane@example.org\r\n"
            + "Subject: =?ISO-8859-1?Q?Gr=FC=DFe?=\r\n aus Berlin\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed;\r\n boundary=\"XYZ\"\r\n"
            + "\r\n"
            + "This is a multi-part message.\r\n"
            + "--XYZ\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "Hall=C3=B6 Welt=\r\n!\r\n"
            + "--XYZ\r\n"
            + "Content-Type: application/pdf; name=\"r.pdf\"\r\n"
            + "Content-Disposition: attachment; filename=\"r.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "JVBERi0xLjQK\r\n"
            + "--XYZ--\r\n";

    /**
     * Every string passed in here is plain ASCII, so UTF-8 only matters if a caller passes
     * non-ASCII text.
     */
    private static MimeBodyPart parse(String text) throws Exception {
        return new MimeBodyPart(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void multipartWithAttachmentParsesIntoPartsAndWritesBackToSameText() throws Exception {
        MimeBodyPart message = parse(MESSAGE);

        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        // collectParts walks the multipart and sorts its leaves: the text/plain part goes to
        // viewables and the PDF with its attachment disposition goes to attachments, so index 0 of
        // each list is what the checks below read.
        MimeUtility.collectParts(message, viewables, attachments);
        assertEquals(2, ((Multipart) message.getBody()).getCount());
        assertEquals("Hallö Welt!", MimeUtility.getTextFromPart(viewables.get(0)));
        assertEquals("application/pdf", attachments.get(0).getMimeType());
        assertEquals("r.pdf", MimeUtility.getHeaderParameter(attachments.get(0).getDisposition(), "filename"));
        // The base64 attachment is decoded into a BinaryTempFileBody backed by a file, and that
        // file must exist once parsing is done.
        assertTrue(((BinaryTempFileBody) attachments.get(0).getBody()).getFile().exists());
        assertEquals("%PDF-1.4\n", new String(IOUtils.toByteArray(attachments.get(0).getBody().getInputStream()),
                StandardCharsets.US_ASCII));
        // The header value is kept raw. unfoldAndDecode joins the CRLF-space continuation and
        // decodes the ISO-8859-1 Q-encoded word.
        assertEquals("Grüße aus Berlin", MimeUtility.unfoldAndDecode(message.getHeader("Subject")[0]));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing must reproduce the preamble, the boundaries and the still-encoded bodies
        // unchanged, so the output equals MESSAGE character for character.
        message.writeTo(out);
        assertEquals(MESSAGE, out.toString("UTF-8"));
        // calculateSize must agree with what writeTo emits. MESSAGE is ASCII, so its char length
        // equals its byte count.
        assertEquals(MESSAGE.length(), message.calculateSize());
    }

    @Test
    public void addressListsKeepQuotedCommasAndDecodeEncodedNames() throws Exception {
        MimeBodyPart message = parse(MESSAGE);
        // The header is unfolded before parsing. The comma inside the quoted display name must not
        // split the list, which gives two addresses rather than three.
        Address[] to = AddressParser.parse(MimeUtility.unfold(message.getHeader("To")[0]));
        assertEquals(2, to.length);
        assertEquals("Doe, John", to[0].getPersonal());
        assertEquals("jane@example.org", to[1].getAddress());
        // From is parsed without unfolding. Its display name is a B-encoded UTF-8 word that the
        // parser decodes.
        assertEquals("Jörg", AddressParser.parse(message.getHeader("From")[0])[0].getPersonal());
        // pack and unpack must round-trip the whole array, including a personal part that contains
        // a comma.
        assertArrayEquals(to, Address.unpack(Address.pack(to)));
        assertEquals("Doe, John", Address.unpack(Address.pack(to))[0].getPersonal());
        // A null header gives an empty array, not an exception.
        assertEquals(0, AddressParser.parse(null).length);
    }

    @Test
    public void headerParametersAreUnquotedAndRfc2231Decoded() {
        // This is an RFC 2231 continuation. filename*0* carries the charset and an empty language,
        // and filename*1* continues the value. Both pieces are percent-decoded and joined in
        // order.
        String disposition = "attachment; filename*0*=UTF-8''%E2%82%AC; filename*1*=%20rate.pdf";
        assertEquals("€ rate.pdf", MimeUtility.getHeaderParameter(disposition, "filename"));
        // A semicolon inside a quoted value must not end the parameter, and the quotes are
        // stripped from the result.
        assertEquals("a;b.txt", MimeUtility.getHeaderParameter("text/plain; name=\"a;b.txt\"; x=1", "name"));
        // A null name returns the value before the first parameter, which here is the bare MIME
        // type.
        assertEquals("text/plain", MimeUtility.getHeaderParameter("text/plain; name=\"a;b.txt\"", null));
        assertEquals(null, MimeUtility.getHeaderParameter("text/plain", "charset"));
    }

    @Test
    public void composedTextPartReadsBackThroughQuotedPrintable() throws Exception {
        // The non-ASCII letters, the '=' and the 100-character run all need quoted-printable
        // escapes or soft breaks, because a QP line holds at most 76 characters. The embedded CRLF
        // must come back as a hard line break.
        String text = "Zażółć gęślą jaźń = " + "x".repeat(100) + "\r\nend";
        MimeBodyPart composed = new MimeBodyPart(new TextBody(text), "text/plain");
        // The value is folded with a bare LF. The check below requires the written output to
        // contain no LF that is not preceded by CR.
        composed.setHeader("Content-Disposition", "inline;\n filename=\"a b.txt\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        composed.writeTo(out);

        // The pattern matches any LF without a CR before it anywhere in the output. (?s) lets .*
        // cross line breaks.
        assertFalse(out.toString("US-ASCII").matches("(?s).*[^\r]\n.*"));
        MimeBodyPart read = parse(out.toString("US-ASCII"));
        // The encoding chosen when writing is read back from the Content-Transfer-Encoding header.
        assertEquals("quoted-printable", read.getEncoding());
        assertEquals(text, MimeUtility.getTextFromPart(read));
        assertEquals("a b.txt", MimeUtility.getHeaderParameter(read.getDisposition(), "filename"));
    }

    @Test
    public void base64OutputMatchesItsEncodedLengthAndDecodes() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // Multiplying by 7 and keeping the low byte spreads the values over the whole byte
            // range. For example, i = 40 gives 280, which is stored as 24.
            data[i] = (byte) (i * 7);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream base64 = new Base64OutputStream(out);
        base64.write(data);
        // The size is compared only after close, so the check also covers whatever the stream
        // emits on closing.
        base64.close();
        // getEncodedLength must predict the exact output size. 100 bytes make 34 groups of 4
        // characters, 136 in total, plus any line separators the encoder adds.
        assertEquals(new Base64().getEncodedLength(data.length), out.size());
        // With "base64" as the encoding, decodeBody returns a BinaryTempFileBody whose stream
        // gives back the original 100 bytes.
        BinaryTempFileBody body = (BinaryTempFileBody) MimeUtility.decodeBody(
                new ByteArrayInputStream(out.toByteArray()), "base64");
        assertArrayEquals(data, IOUtils.toByteArray(body.getInputStream()));
    }

    @Test
    public void signedMultipartWrittenAndReadBackIsClassifiedAndItsSignatureNotCountedAsAttachment() throws Exception {
        // The content part is added first and the signature second, the order that
        // multipart/signed uses.
        SignedMultipart multipart = new SignedMultipart("sha-256");
        multipart.addBodyPart(new MimeBodyPart(new TextBody("signed text"), "text/plain"));
        // decodeBody with a null encoding keeps these four bytes as given, and they are expected
        // back unchanged at the end. The base64 header set below governs how they are written.
        MimeBodyPart signature = new MimeBodyPart(MimeUtility.decodeBody(
                new ByteArrayInputStream(new byte[] {0x30, (byte) 0x80, 0x06, 0x09}), null));
        signature.setHeader("Content-Type", "application/pkcs7-signature; name=\"smime.p7s\"");
        signature.setHeader("Content-Transfer-Encoding", "base64");
        multipart.addBodyPart(signature);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MimeBodyPart(multipart).writeTo(out);

        MimeBodyPart signed = parse(out.toString("US-ASCII"));
        // The parsed message must be recognised as signed from its structure alone.
        assertEquals(SmimeClassifier.RESULT_SIGNED, new SmimeClassifier(signed).classify());
        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        // The signed text lands in viewables and the signature part in attachments.
        MimeUtility.collectParts(signed, viewables, attachments);
        assertEquals("signed text", MimeUtility.getTextFromPart(viewables.get(0)));
        assertArrayEquals(new byte[] {0x30, (byte) 0x80, 0x06, 0x09},
                IOUtils.toByteArray(attachments.get(0).getBody().getInputStream()));
        // countAttachments does not count the signature part, so it reports zero even though the
        // list holds that part.
        assertEquals(0, MimeUtility.countAttachments(attachments));
    }
}
