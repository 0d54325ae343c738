package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;

import java.util.Date;

/**
 * A message made of a MIME header and body.
 */
public interface IMimeMessage extends IMessage {
    void setFrom(Address from) throws MessagingException;

    void setReplyTo(Address[] replyTo) throws MessagingException;

    void setSentDate(Date sentDate) throws MessagingException;

    boolean hasAttachments();

    /**
     * Attachments inside the signed content of the message, when that content is kept whole.
     */
    int getAttachmentInSignedPartCount();
}
