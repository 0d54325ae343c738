/*
 * Case-insensitive substring tests for the content types used by S/MIME, each also accepting the
 * x- prefixed form where one is listed.
 */
package pl.meldetro.contrib.k9.mail;

public class SmimeContentTypes {

    public static boolean isPkcs7Mime(String contentType) {
        contentType = contentType.toLowerCase();
        // This uses contains rather than equals, so a full header such as APPLICATION/PKCS7-MIME;
        // smime-type=enveloped-data also matches.
        return contentType.contains("application/pkcs7-mime") || contentType.contains("application/x-pkcs7-mime");
    }

    public static boolean isMultipartSigned(String contentType) {
        contentType = contentType.toLowerCase();
        return contentType.contains("multipart/signed");
    }

    public static boolean isPkcs7Signature(String contentType) {
        contentType = contentType.toLowerCase();
        return contentType.contains("application/pkcs7-signature") || contentType.contains("application/x-pkcs7-signature");
    }
}
