/*
 * Holds an ordered list of BodyPart children and keeps each child's parent pointing back at this
 * multipart as parts are added or removed. The two encoding setters walk the tree depth first,
 * recursing into nested multiparts and changing only parts whose body is a TextBody.
 */
package com.melletix.k9.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A body made of body parts.
 */
public abstract class Multipart implements Body {
    protected Part mParent;

    /**
     * The order here is the order of the parts. getBodyParts hands out this same list, so parts
     * added through it get no parent set.
     */
    protected List<BodyPart> mParts = new ArrayList<BodyPart>();

    protected String mContentType;

    public void addBodyPart(BodyPart part) {
        mParts.add(part);
        part.setParent(this);
    }

    public void addBodyPart(BodyPart part, int index) {
        // Inserting at index shifts later parts right; an index outside 0..size throws from
        // List.add before the parent is set.
        mParts.add(index, part);
        part.setParent(this);
    }

    public BodyPart getBodyPart(int index) {
        return mParts.get(index);
    }

    public List<BodyPart> getBodyParts() {
        return mParts;
    }

    public String getContentType() {
        return mContentType;
    }

    public int getCount() {
        return mParts.size();
    }

    public boolean removeBodyPart(BodyPart part) {
        // The parent is cleared even when part was not in the list.
        part.setParent(null);
        return mParts.remove(part);
    }

    public void removeBodyPart(int index) {
        // Reading the part first means a bad index throws before anything changes.
        mParts.get(index).setParent(null);
        mParts.remove(index);
    }

    public Part getParent() {
        return mParent;
    }

    public void setParent(Part parent) {
        this.mParent = parent;
    }

    /**
     * Sets the transfer encoding of every text part below this one.
     */
    public void setTransferEncoding(String encoding) throws MessagingException {
        for (BodyPart part : mParts) {
            Body body = part.getBody();
            // Nested multiparts are walked recursively; parts with any other kind of body keep
            // their encoding.
            if (body instanceof Multipart) {
                ((Multipart) body).setTransferEncoding(encoding);
            } else if (body instanceof com.melletix.k9.mail.internet.TextBody) {
                part.setHeader("Content-Transfer-Encoding", encoding);
                ((com.melletix.k9.mail.internet.TextBody) body).setTransferEncoding(encoding);
            }
        }
    }

    /**
     * Sets the charset of every text part below this one.
     */
    public void setEncoding(String charset) throws MessagingException {
        for (BodyPart part : mParts) {
            Body body = part.getBody();
            if (body instanceof Multipart) {
                ((Multipart) body).setEncoding(charset);
            } else if (body instanceof com.melletix.k9.mail.internet.TextBody) {
                com.melletix.k9.mail.internet.MimeUtility.setEncoding(charset, part);
                ((com.melletix.k9.mail.internet.TextBody) body).setEncoding(charset);
            }
        }
    }
}
