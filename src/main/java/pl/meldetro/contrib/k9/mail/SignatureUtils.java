/*
 * Splits a multipart/signed message into its two roles. The first part whose MIME type names a
 * PKCS#7 signature is the signature, and the first part whose type does not is the signed content.
 * extractSignature reads the signature bytes into a SignedMessage and extractSignedBody returns
 * the content's Body, each returning null instead of throwing. parseMimePart turns a raw stream
 * into a MimeBodyPart.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import pl.meldetro.smimelib.smime.SignedMessage;

public class SignatureUtils {
    /**
     * Parts whose MIME type cannot be read are logged and skipped. For parts [text/plain,
     * application/pkcs7-signature] this returns 1; when nothing matches it logs a warning and
     * returns -1.
     */
    public static int findSignaturePartIndex(Multipart multipartSigned) {
        int count = multipartSigned.getCount();
        for (int i = 0; i < count; i++) {
            Part part = multipartSigned.getBodyPart(i);
            try {
                String contentType = part.getMimeType();
                if (SmimeContentTypes.isPkcs7Signature(contentType)) return i;
            } catch (MessagingException e) {
                MLog.error(MLog.getTag(SignatureUtils.class), "findSignaturePartIndex: " + e.getMessage());
            }
        }
        MLog.warn(MLog.getTag(SignatureUtils.class), "pkcs7 singnature part was not found in multipart/signed");
        return -1;
    }

    /**
     * Returns null when no signature part exists or when any step throws, such as a missing body
     * or a failed read.
     */
    public static SignedMessage extractSignature(Multipart multipartSigned) {
        int signaturePartIndex = findSignaturePartIndex(multipartSigned);
        if (signaturePartIndex != -1) {
            BodyPart signedPart = multipartSigned.getBodyPart(signaturePartIndex);
            try {
                byte[] signature;
                // The stream is closed before SignedMessage is built, even when reading fails.
                try (InputStream signatureStream = signedPart.getBody().getInputStream()) {
                    signature = IOUtils.toByteArray(signatureStream);
                }
                return new SignedMessage(signature);
            } catch (Exception e) {
                MLog.error(MLog.getTag(SignatureUtils.class), "getSignatureFromMultipart: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * For parts [text/plain, application/pkcs7-signature] this returns the body of the text/plain
     * part. It returns null when every part is a signature or when an error occurs.
     */
    public static Body extractSignedBody(Multipart multipartSigned) {
        Body result = null;
        try {
            int partNumberToVerify = findContentPartIndex(multipartSigned);
            if (partNumberToVerify != -1) {
                Part partToVerify = multipartSigned.getBodyPart(partNumberToVerify);
                result = partToVerify.getBody();
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(SignatureUtils.class), "getSignedBytes: " + e.getMessage());
        }
        return result;
    }

    private static int findContentPartIndex(Multipart multipartSigned) {
        for (int i = 0; i < multipartSigned.getCount(); i++) {
            Part part = multipartSigned.getBodyPart(i);
            try {
                // Only the MIME type, without its parameters, is checked here.
                // A part whose type cannot be read is never chosen.
                if (!SmimeContentTypes.isPkcs7Signature(part.getMimeType())) return i;
            } catch (MessagingException e) {
                MLog.error(MLog.getTag(SignatureUtils.class), "findSignaturePartIndex: " + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * An IOException is only logged, and the part is still returned, filled as far as the parser
     * got. An Error from the parser becomes a MessagingException carrying its message, or an empty
     * message if it has none.
     */
    public static Part parseMimePart(final InputStream non64DecodedTemplateSmimeMessage, boolean emptyBody) throws MessagingException {
        MimeBodyPart mimeBodyPart = new MimeBodyPart();
        MimePartParser parser = new DefaultMimePartParser();
        try {
            parser.parse(non64DecodedTemplateSmimeMessage, mimeBodyPart);
        } catch (IOException e) {
            MLog.error(MLog.getTag(SignatureUtils.class), "IOException while parsing: " + e.getMessage());
        } catch (Error e) {
            throw new MessagingException(e != null && e.getMessage() != null ? e.getMessage() : "");
        }
        return mimeBodyPart;
    }
}
