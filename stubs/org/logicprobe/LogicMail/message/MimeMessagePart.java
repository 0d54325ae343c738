// Stand-in for LogicMail's MIME message part (not served by any registry): a single part with its
// content type and text, written out by MimeMessageWriter.
package org.logicprobe.LogicMail.message;

public class MimeMessagePart {
    final String contentType;
    final String text;

    public MimeMessagePart(String contentType, String text) {
        this.contentType = contentType;
        this.text = text;
    }
}
