package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.meldetro.contrib.k9.mail.SmimeContentTypes;

/**
 * Helpers for MIME header values, types and part trees.
 */
public class MimeUtility {
    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    /**
     * File extensions and their types, for attachments whose type is unknown.
     */
    private static final String[][] MIME_TYPE_BY_EXTENSION_MAP = new String[][] {
            {"txt", "text/plain"},
            {"htm", "text/html"},
            {"html", "text/html"},
            {"csv", "text/csv"},
            {"xml", "text/xml"},
            {"ics", "text/calendar"},
            {"vcf", "text/x-vcard"},
            {"eml", "message/rfc822"},
            {"jpg", "image/jpeg"},
            {"jpeg", "image/jpeg"},
            {"png", "image/png"},
            {"gif", "image/gif"},
            {"bmp", "image/bmp"},
            {"pdf", "application/pdf"},
            {"zip", "application/zip"},
            {"doc", "application/msword"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xls", "application/vnd.ms-excel"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"ppt", "application/vnd.ms-powerpoint"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"mp3", "audio/mpeg"},
            {"mp4", "video/mp4"},
            {"apk", "application/vnd.android.package-archive"},
            {"p7m", "application/pkcs7-mime"},
            {"p7s", "application/pkcs7-signature"},
            {"p7c", "application/pkcs7-mime"},
            {"cer", "application/pkix-cert"},
            {"crt", "application/x-x509-ca-cert"},
            {"p12", "application/x-pkcs12"},
            {"pfx", "application/x-pkcs12"},
    };

    private static final Pattern FOLD = Pattern.compile("\r?\n(?=[ \t])");

    /**
     * Joins the lines of a folded header value (RFC 5322 2.2.3).
     */
    public static String unfold(String s) {
        if (s == null) {
            return null;
        }
        return FOLD.matcher(s).replaceAll("");
    }

    /**
     * Decodes the RFC 2047 encoded words in a header value.
     */
    public static String decodeHeader(String s) {
        if (s == null) {
            return null;
        }
        return DecoderUtil.decodeEncodedWords(s, DecodeMonitor.SILENT);
    }

    /**
     * Decodes a header value of the given message or part; the text has already been read from
     * its bytes, so the part adds nothing to the decoding.
     */
    public static String decodeHeader(String s, Part part) {
        return decodeHeader(s);
    }

    public static String unfoldAndDecode(String s) {
        return decodeHeader(unfold(s));
    }

    /**
     * A parameter of a header value such as a Content-Type, unquoted and decoded (RFC 2231 forms
     * included); with a null name, the value before the parameters. Null when absent.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        List<String> parts = splitParameters(unfold(header));
        if (name == null) {
            return parts.get(0).trim();
        }
        StringBuilder extended = null;
        String extendedCharset = null;
        for (int i = 1; i < parts.size(); i++) {
            String part = parts.get(i);
            int eq = part.indexOf('=');
            if (eq == -1) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = unquote(part.substring(eq + 1).trim());
            if (key.equalsIgnoreCase(name)) {
                return value;
            }
            // RFC 2231: name*=charset'lang'value, or name*0, name*1*, ... in order
            if (key.length() > name.length() && key.regionMatches(true, 0, name, 0, name.length())
                    && key.charAt(name.length()) == '*') {
                String section = key.substring(name.length() + 1);
                boolean encoded = section.endsWith("*") || section.length() == 0;
                if (extended == null) {
                    extended = new StringBuilder();
                    if (encoded) {
                        int q1 = value.indexOf('\'');
                        int q2 = q1 == -1 ? -1 : value.indexOf('\'', q1 + 1);
                        if (q2 != -1) {
                            extendedCharset = value.substring(0, q1);
                            value = value.substring(q2 + 1);
                        }
                    }
                }
                extended.append(encoded ? percentDecode(value, extendedCharset) : value);
            }
        }
        return extended == null ? null : extended.toString();
    }

    private static List<String> splitParameters(String header) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                parts.add(header.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(header.substring(start));
        return parts;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return value;
    }

    private static String percentDecode(String value, String charset) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"),
                    charset == null || charset.length() == 0 ? "us-ascii" : charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Sets the charset parameter of the part's Content-Type.
     */
    public static void setEncoding(String charset, Part part) throws MessagingException {
        String contentType = part.getContentType();
        String mimeType = getHeaderParameter(contentType, null);
        StringBuilder sb = new StringBuilder(mimeType);
        List<String> parameters = splitParameters(unfold(contentType));
        for (String parameter : parameters.subList(1, parameters.size())) {
            String trimmed = parameter.trim();
            if (trimmed.length() > 0 && !trimmed.toLowerCase(Locale.US).startsWith("charset=")) {
                sb.append("; ").append(trimmed);
            }
        }
        sb.append("; charset=").append(charset);
        part.setHeader("Content-Type", sb.toString());
    }

    /**
     * Whether mimeType matches a pattern such as "image/*", ignoring case.
     */
    public static boolean mimeTypeMatches(String mimeType, String matchAgainst) {
        if (mimeType == null || matchAgainst == null) {
            return false;
        }
        Pattern p = Pattern.compile(Pattern.quote(matchAgainst).replace("*", "\\E.*\\Q"),
                Pattern.CASE_INSENSITIVE);
        return p.matcher(mimeType).matches();
    }

    public static boolean mimeTypeMatchesAny(String mimeType, String[] matchAgainst) {
        for (String matchType : matchAgainst) {
            if (mimeTypeMatches(mimeType, matchType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDefaultMimeType(String mimeType) {
        return DEFAULT_ATTACHMENT_MIME_TYPE.equalsIgnoreCase(mimeType);
    }

    /**
     * The type for a file name's extension; the default type when it is not known.
     */
    public static String getMimeTypeByExtension(String filename) {
        String extension = getExtension(filename);
        if (extension != null) {
            for (String[] entry : MIME_TYPE_BY_EXTENSION_MAP) {
                if (entry[0].equals(extension)) {
                    return entry[1];
                }
            }
        }
        return DEFAULT_ATTACHMENT_MIME_TYPE;
    }

    private static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        if (dot == -1 || dot == filename.length() - 1) {
            return null;
        }
        return filename.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The given type, or when it is missing or the default type, the type of the file name.
     */
    public static String resolveMimeType(String mimeType, String filename) {
        if (mimeType == null || isDefaultMimeType(mimeType)) {
            return getMimeTypeByExtension(filename);
        }
        return mimeType;
    }

    /**
     * The file name with the extension of the type added when it has none.
     */
    public static String withDefaultExtension(String filename, String mimeType) {
        if (getExtension(filename) != null || mimeType == null) {
            return filename;
        }
        for (String[] entry : MIME_TYPE_BY_EXTENSION_MAP) {
            if (entry[1].equalsIgnoreCase(mimeType)) {
                return filename + "." + entry[0];
            }
        }
        return filename;
    }

    public static boolean isTextPart(Part part) throws MessagingException {
        return mimeTypeMatches(part.getMimeType(), "text/*");
    }

    /**
     * The first part in the tree, depth first, of that type.
     */
    public static Part findFirstPartByMimeType(Part part, String mimeType) throws MessagingException {
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findFirstPartByMimeType(multipart.getBodyPart(i), mimeType);
                if (found != null) {
                    return found;
                }
            }
        } else if (part.isMimeType(mimeType)) {
            return part;
        }
        return null;
    }

    /**
     * Splits the leaves of the tree into what is shown as the message text (plain or HTML text
     * not sent as an attachment) and attachments.
     */
    public static void collectParts(Part part, List<Part> viewables, List<Part> attachments)
            throws MessagingException {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), viewables, attachments);
            }
        } else if ((part.isMimeType("text/plain") || part.isMimeType("text/html")) && !isAttachment(part)) {
            viewables.add(part);
        } else {
            attachments.add(part);
        }
    }

    private static boolean isAttachment(Part part) throws MessagingException {
        String disposition = part.getDisposition();
        return "attachment".equalsIgnoreCase(getHeaderParameter(disposition, null))
                || getHeaderParameter(disposition, "filename") != null
                || getHeaderParameter(part.getContentType(), "name") != null;
    }

    /**
     * Attachments the user sees: S/MIME signatures and envelopes are not counted.
     */
    public static int countAttachments(List<Part> attachments) throws MessagingException {
        int count = 0;
        for (Part part : attachments) {
            String mimeType = part.getMimeType();
            if (!SmimeContentTypes.isPkcs7Signature(mimeType) && !SmimeContentTypes.isPkcs7Mime(mimeType)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends the text of the message for its preview: the first plain text part, or the first
     * HTML part when there is none.
     */
    public static void appendPreviewText(Part part, StringBuilder sb) throws MessagingException, IOException {
        Part textPart = findFirstPartByMimeType(part, "text/plain");
        if (textPart == null) {
            textPart = findFirstPartByMimeType(part, "text/html");
        }
        if (textPart != null) {
            String text = getTextFromPart(textPart);
            if (text != null) {
                sb.append(text);
            }
        }
    }

    /**
     * The decoded text of a text part in its charset; null for other parts or no body.
     */
    public static String getTextFromPart(Part part) {
        try {
            if (part == null || part.getBody() == null || !isTextPart(part)) {
                return null;
            }
            Body body = part.getBody();
            if (body instanceof TextBody) {
                return ((TextBody) body).getText();
            }
            String charset = getHeaderParameter(part.getContentType(), "charset");
            InputStream in = body.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return decodeText(out.toByteArray(), charset);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String decodeText(byte[] bytes, String charset) {
        if (charset != null) {
            try {
                return new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                // unknown charset: read as UTF-8
            }
        }
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * A body of the stream's content in the given transfer encoding (none when null), held in a
     * temporary file.
     */
    public static Body decodeBody(InputStream in, String contentTransferEncoding) throws IOException {
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream out = body.getOutputStream();
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        body.setEncoding(contentTransferEncoding);
        return body;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
