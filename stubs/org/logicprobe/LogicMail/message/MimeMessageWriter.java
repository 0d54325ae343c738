// Stand-in for LogicMail's MIME writer (not served by any registry): turns a message part into
// its MIME text, with or without its Content-Type header.
package org.logicprobe.LogicMail.message;

public class MimeMessageWriter {
    private final MimeMessagePart part;

    public MimeMessageWriter(MimeMessagePart part) {
        this.part = part;
    }

    public String toMimeString(boolean bodyOnly) {
        String body = part.text.replaceAll("\r?\n", "\r\n");
        return bodyOnly ? body : "Content-Type: " + part.contentType + "\r\n\r\n" + body;
    }
}
