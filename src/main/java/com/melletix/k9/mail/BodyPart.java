package com.melletix.k9.mail;

/**
 * A part of a {@link Multipart}.
 */
public abstract class BodyPart implements Part {
    protected Multipart mParent;

    public Multipart getParent() {
        return mParent;
    }

    public void setParent(Multipart parent) {
        mParent = parent;
    }
}
