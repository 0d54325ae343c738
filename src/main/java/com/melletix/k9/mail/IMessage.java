/*
 * Combines Body, IItem and Part into one message contract: a message can serve as the body of
 * another part, carries a UID, and exposes headers, body and MIME type as a part. On top of that,
 * it declares addressing by recipient type, subject, several dates, flags, labels, its folder, a
 * sequence number and a save operation that persists changes.
 */
package com.melletix.k9.mail;

import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.Date;
import java.util.Set;

public interface IMessage extends Body, IItem, Part {

    public abstract void setMessageNumber(int number);

    public abstract Folder getFolder();

    /**
     * Recipient lists are set per Message.RecipientType, and getRecipients reads them back by the
     * same type.
     */
    public abstract void setRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException;

    /**
     * Declared to throw UnavailableStorageException, as getLabels is, so implementations may
     * depend on storage that can be absent.
     */
    public abstract void setSubject(String subject) throws UnavailableStorageException;

    public abstract long getSize();

    public abstract void setMessageId(String messageId) throws MessagingException;

    public void setInReplyTo(String inReplyTo) throws MessagingException;

    public abstract String getMessageId();

    @Override
    public abstract boolean equals(Object o);

    public abstract String getSubject();

    public abstract Date getSentDate();

    public abstract Date getReceivedDate();

    public abstract Date getInternalDate();

    public abstract Address[] getFrom();

    public abstract Address[] getReplyTo();

    public abstract String getText() throws MessagingException;

    public abstract String[] getReferences()throws MessagingException;

    @Override
    public abstract void setBody(Body body) throws MessagingException;
    @Override
    public abstract Body getBody();

    public abstract void setFlag(Flag flag, boolean set) throws MessagingException;

    @Override
    public String getMimeType() throws MessagingException;

    /**
     * The date parameter is compared against the message's own date by the implementation; callers
     * pass a cutoff such as the sync window start.
     */
    public abstract boolean isBefore(Date date);

    public abstract void setFlags(Flag[] flags, boolean set) throws MessagingException;
    public abstract Set<String> getLabels() throws UnavailableStorageException;

    public abstract int getMessageNumber();

    public abstract Address[] getRecipients(Message.RecipientType type) throws MessagingException;

    @Override
    public abstract String[] getHeader(String name) throws MessagingException;

    @Override
    public abstract void setHeader(String name, String value) throws MessagingException;

    public abstract void setFlags(Flag[] flags) throws MessagingException;

    public abstract boolean isFlagSet(Flag flag);

    public abstract Flag[] getFlags();

    public abstract void updateFlag(Flag flag, boolean set) throws MessagingException;

    /**
     * Save the changes made to this message.
     * @throws MessagingException
     */
    public abstract void save() throws MessagingException;

    public abstract MessageReference getReference();

    public long getTimestamp();

}
