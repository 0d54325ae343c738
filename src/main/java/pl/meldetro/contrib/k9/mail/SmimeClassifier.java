/*
 * Decides what kind of S/MIME content a MIME part holds from its Content-Type and
 * Content-Disposition headers alone, without reading the body. classify first maps the bare
 * content type to a general kind, then refines it from one parameter. For PKCS#7 MIME that
 * parameter is smime-type, and for multipart/signed it is protocol. When smime-type is missing or
 * unknown, it falls back to the extension of the name parameter and then of the
 * Content-Disposition filename. The other integer codes are internal steps; only the RESULT_ codes
 * leave classify.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;

public class SmimeClassifier {
    /**
     * Result codes returned by classify; callers compare the returned int against these constants.
     */
    public static final int RESULT_NOT_SMIME = 0;
    public static final int RESULT_ENVELOPED = 1;
    public static final int RESULT_SIGNED = 2;
    public static final int RESULT_CERTS_ONLY = 3;
    public static final int RESULT_DETACHED_SIGNATURE = 4;
    public static final int RESULT_UNKNOWN_PKCS7 = 5;
    public static final int RESULT_SIGNED_DATA = 6;

    /**
     * Kind of the Content-Type value ignoring its parameters, as produced by classifyContentType.
     */
    protected static final int CONTENT_TYPE_NOT_FOUND = 0;
    protected static final int CONTENT_TYPE_PKCS7_MIME = 1;
    protected static final int CONTENT_TYPE_MULTIPART_SIGNED = 2;
    protected static final int CONTENT_TYPE_PKCS7_SIGNATURE = 3;
    protected static final int CONTENT_TYPE_OTHER = 4;

    /**
     * Value of the smime-type parameter, compared ignoring case.
     */
    protected static final int SMIME_TYPE_NOT_FOUND = 0;
    protected static final int SMIME_TYPE_ENVELOPED_DATA = 1;
    protected static final int SMIME_TYPE_SIGNED_RECEIPT = 2;
    protected static final int SMIME_TYPE_CERTS_ONLY = 3;
    protected static final int SMIME_TYPE_UNKNOWN = 4;
    protected static final int SMIME_TYPE_SIGNED_DATA = 5;

    /**
     * Extension of a name or filename parameter; NOT_FOUND means the parameter is absent.
     */
    protected static final int FILENAME_TYPE_FILENAME_NOT_FOUND = 0;
    protected static final int FILENAME_TYPE_P7M = 1;
    protected static final int FILENAME_TYPE_P7S = 2;
    protected static final int FILENAME_TYPE_P7C = 3;
    protected static final int FILENAME_TYPE_OTHER = 4;

    /**
     * Value of the protocol parameter of multipart/signed.
     */
    protected static final int PROTOCOL_TYPE_PROTOCOL_NOT_FOUND = 0;
    protected static final int PROTOCOL_TYPE_APPLICATION_PKCS7_SIGNATURE = 1;
    protected static final int PROTOCOL_TYPE_APPLICATION_PGP_SIGNATURE = 2;
    protected static final int PROTOCOL_TYPE_OTHER = 3;

    private Part part;

    public SmimeClassifier(Part part) {
        this.part = part;
    }

    public int classify() throws MessagingException {
        String[] contentTypeHeaders = part.getHeader("Content-Type");
        String[] contentDispositionHeaders = part.getHeader("Content-Disposition");
        // When a header appears more than once, only its first value is used; a missing header
        // leaves the string null.
        String contentType = contentTypeHeaders != null ? contentTypeHeaders[0] : null;
        String contentDisposition = contentDispositionHeaders != null ? contentDispositionHeaders[0] : null;

        int generalType = classifyContentType(contentType);
        switch (generalType) {
            case CONTENT_TYPE_NOT_FOUND:
                return RESULT_NOT_SMIME;
            case CONTENT_TYPE_PKCS7_MIME:
                // Example: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m gives
                // ENVELOPED_DATA and so RESULT_ENVELOPED, without looking at the name.
                int smimeType = classifySmimeType(contentType);
                switch (smimeType) {
                    case SMIME_TYPE_NOT_FOUND:
                        // fallthrough to the next case
                    case SMIME_TYPE_UNKNOWN:
                        // name parameter weird place
                        // consider teach library to parse name parameter
                        int filenameType = classifyFilename("name", contentType);
                        switch (filenameType) {
                            case FILENAME_TYPE_P7M:
                                return RESULT_ENVELOPED;
                            case FILENAME_TYPE_P7S:
                                return RESULT_SIGNED;
                            case FILENAME_TYPE_P7C:
                                return RESULT_CERTS_ONLY;
                            case FILENAME_TYPE_OTHER:
                                return RESULT_UNKNOWN_PKCS7;
                            // Reached only when the name parameter is absent. Example:
                            // application/pkcs7-mime with no parameters and Content-Disposition:
                            // attachment; filename=smime.p7s gives RESULT_SIGNED.
                            default:
                                // no name parameter
                                int filenameTypeFromHeader = classifyFilename("filename", contentDisposition);
                                switch (filenameTypeFromHeader) {
                                    case FILENAME_TYPE_FILENAME_NOT_FOUND:
                                        // no filename parameter
                                        return RESULT_UNKNOWN_PKCS7;
                                    case FILENAME_TYPE_P7M:
                                        return RESULT_ENVELOPED;
                                    case FILENAME_TYPE_P7S:
                                        return RESULT_SIGNED;
                                    case FILENAME_TYPE_P7C:
                                        return RESULT_CERTS_ONLY;
                                    case FILENAME_TYPE_OTHER:
                                        return RESULT_UNKNOWN_PKCS7;
                                    default:
                                        return RESULT_UNKNOWN_PKCS7;
                                }
                        }
                    // Every branch of the switch above returns, so the NOT_FOUND and UNKNOWN cases
                    // never fall through into this one.
                    case SMIME_TYPE_ENVELOPED_DATA:
                        return RESULT_ENVELOPED;
                    // A signed receipt is reported the same way as a signed message, while
                    // signed-data has its own code, RESULT_SIGNED_DATA.
                    case SMIME_TYPE_SIGNED_RECEIPT:
                        return RESULT_SIGNED;
                    case SMIME_TYPE_CERTS_ONLY:
                        return RESULT_CERTS_ONLY;
                    case SMIME_TYPE_SIGNED_DATA:
                        return RESULT_SIGNED_DATA;
                    default:
                        return RESULT_UNKNOWN_PKCS7;
                }
            case CONTENT_TYPE_MULTIPART_SIGNED:
                // Only protocol application/pkcs7-signature gives RESULT_SIGNED. For example,
                // multipart/signed; protocol="application/pgp-signature" gives RESULT_NOT_SMIME,
                // as does a missing or any other protocol.
                int protocol = classifyProtocol(contentType);
                switch (protocol) {
                    case PROTOCOL_TYPE_PROTOCOL_NOT_FOUND:
                        // no application/pkcs7-signature or application/pgp-signature
                        return RESULT_NOT_SMIME;
                    case PROTOCOL_TYPE_APPLICATION_PKCS7_SIGNATURE:
                        return RESULT_SIGNED;
                    case PROTOCOL_TYPE_APPLICATION_PGP_SIGNATURE:
                        return RESULT_NOT_SMIME;
                    case PROTOCOL_TYPE_OTHER:
                        return RESULT_NOT_SMIME;
                    default:
                        return RESULT_DETACHED_SIGNATURE;
                }
            // A bare application/pkcs7-signature part, as found inside multipart/signed, counts as
            // a detached signature.
            case CONTENT_TYPE_PKCS7_SIGNATURE:
                return RESULT_DETACHED_SIGNATURE;
            case CONTENT_TYPE_OTHER:
                return RESULT_NOT_SMIME;
            default:
                return RESULT_NOT_SMIME;
        }
    }
    
    
    private int classifyContentType(String contentType) {
        String contentTypeWithoutParams = MimeUtility.getHeaderParameter(contentType, null);
        if (contentTypeWithoutParams == null) return CONTENT_TYPE_NOT_FOUND;
        // Order matters because SmimeContentTypes matches by substring: pkcs7-mime is tested
        // first, then multipart/signed, then pkcs7-signature.
        if (SmimeContentTypes.isPkcs7Mime(contentTypeWithoutParams)) return CONTENT_TYPE_PKCS7_MIME;
        if (SmimeContentTypes.isMultipartSigned(contentTypeWithoutParams)) return CONTENT_TYPE_MULTIPART_SIGNED;
        if (SmimeContentTypes.isPkcs7Signature(contentTypeWithoutParams)) return CONTENT_TYPE_PKCS7_SIGNATURE;
        return CONTENT_TYPE_OTHER;
    }
    
    /**
     * Only these exact values are recognized, ignoring case. Any other value that is present gives
     * SMIME_TYPE_UNKNOWN, which classify treats the same as an absent one.
     */
    private int classifySmimeType(String contentType) {
        String smimeType = MimeUtility.getHeaderParameter(contentType, "smime-type");
        if (smimeType == null) return SMIME_TYPE_NOT_FOUND;
        if (smimeType.equalsIgnoreCase("enveloped-data")) return SMIME_TYPE_ENVELOPED_DATA;
        if (smimeType.equalsIgnoreCase("signed-data")) return SMIME_TYPE_SIGNED_DATA;
        if (smimeType.equalsIgnoreCase("signed-receipt")) return SMIME_TYPE_SIGNED_RECEIPT;
        if (smimeType.equalsIgnoreCase("certs-only")) return SMIME_TYPE_CERTS_ONLY;
        return SMIME_TYPE_UNKNOWN;
    }
    
    /**
     * Reads parameter paramName from the header value and classifies by extension, ignoring
     * case. "Smime.P7S" gives FILENAME_TYPE_P7S, and any other name gives FILENAME_TYPE_OTHER.
     */
    private int classifyFilename(String paramName, String headerValue) {
        String filename = MimeUtility.getHeaderParameter(headerValue, paramName);
        if (filename == null) return FILENAME_TYPE_FILENAME_NOT_FOUND;
        if (filename.toLowerCase().endsWith(".p7m")) return FILENAME_TYPE_P7M;
        if (filename.toLowerCase().endsWith(".p7s")) return FILENAME_TYPE_P7S;
        if (filename.toLowerCase().endsWith(".p7c")) return FILENAME_TYPE_P7C;
        return FILENAME_TYPE_OTHER;
    }
    
    /**
     * This is an exact match ignoring case, so a value such as application/x-pkcs7-signature
     * counts as PROTOCOL_TYPE_OTHER, and classify then reports RESULT_NOT_SMIME.
     */
    private int classifyProtocol(String contentType) {
        String protocol = MimeUtility.getHeaderParameter(contentType, "protocol");
        if (protocol == null) return PROTOCOL_TYPE_PROTOCOL_NOT_FOUND;
        if (protocol.equalsIgnoreCase("application/pkcs7-signature")) return  PROTOCOL_TYPE_APPLICATION_PKCS7_SIGNATURE;
        if (protocol.equalsIgnoreCase("application/pgp-signature")) return PROTOCOL_TYPE_APPLICATION_PGP_SIGNATURE;
        return PROTOCOL_TYPE_OTHER;
    }
    
    
}
