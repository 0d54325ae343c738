// Stand-in for LogicMail's message envelope (not served by any registry): the address lists of a
// message as plain strings, which the S/MIME code reads to find the recipients' certificates.
package org.logicprobe.LogicMail.message;

public class MessageEnvelope {
    public String[] from;
    public String[] replyTo;
    public String[] to;
    public String[] cc;
    public String[] bcc;
}
