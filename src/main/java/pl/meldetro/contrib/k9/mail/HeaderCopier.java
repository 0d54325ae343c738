/*
 * Copies the content-describing headers of one MIME part onto another.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

public class HeaderCopier {

    /**
     * Content-Type is always set from template. The other three headers are set only when the
     * template value is neither null nor empty; otherwise part keeps whatever it already had for
     * them.
     */
    public static void copyContentHeaders(Part part, Part template) throws MessagingException {
        part.setHeader("Content-Type", template.getContentType());
        if (!android.text.TextUtils.isEmpty(template.getTransferEncoding())) {
            part.setHeader("Content-Transfer-Encoding", template.getTransferEncoding());
        }
        if (!android.text.TextUtils.isEmpty(template.getDisposition())) {
            part.setHeader("Content-Disposition", template.getDisposition());
        }
        if (!android.text.TextUtils.isEmpty(template.getContentId())) {
            part.setHeader("Content-ID", template.getContentId());
        }
    }
}
