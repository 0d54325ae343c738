/*
 * Models a note item that carries a uid, folder id, subject, body with a body type, last-modified
 * date, message class and categories, and writes itself to a WBXML serializer. Fields are filled
 * through setters, then serializeToWBXML emits them as tokens in a fixed order: subject, date,
 * message class, a body block and an optional categories block. A missing subject, message class
 * or body is replaced by a default only while serializing, never stored.
 */
package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents an Exchange note entity.
 */
public class Note implements IItem, Serializable {

    private long mNoteId;
    private String mUid;
    private String mSubject;
    private String mBody;
    private String mBodyType;

    /** Last modified date. */
    private Date mLastModifiedDate;

    /**
     * Sent as "IPM.StickyNote" when not set.
     */
    private String mMessageClass;

    private String mFolderId;
    private List<Category> mNoteCategories;

    /**
     * New notes start with body type "2" and id -1; serializeToWBXML writes this stored body type
     * only when a body has been set.
     */
    public Note() {
        mBodyType = "2";
        mNoteId = -1;
    }

    public long getNoteId() {
        return mNoteId;
    }

    public void setNoteId(long noteId) {
        mNoteId = noteId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBodyType() {
        return "1";
    }

    public void setBodyType(String bodyType) {
        mBodyType = bodyType;
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    public String getMessageClass() {
        return mMessageClass;
    }

    public void setMessageClass(String messageClass) {
        mMessageClass = messageClass;
    }

    /**
     * Creates an empty ArrayList on first read when none is stored, so callers can add categories
     * directly; serializeToWBXML reads the field itself and skips the block while it is still null
     * or empty.
     */
    public List<Category> getNoteCategories() {
        if (mNoteCategories == null) {
            mNoteCategories = new ArrayList<Category>();
        }
        return mNoteCategories;
    }

    public void setNoteCategories(List<Category> noteCategories) {
        mNoteCategories = noteCategories;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        mUid = uid;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    /**
     * Each start call is closed by the matching end before the method returns. Example: subject
     * null, body "hi", no categories gives token 1477 with "", 1479 with the formatted date or
     * null, 1478 with "IPM.StickyNote", then a 1098 block holding 1094 "2" and 1099 "hi". An
     * IOException from the serializer propagates to the caller.
     */
    public void serializeToWBXML(Serializer serializer) throws IOException {
        serializer.data(1477, mSubject != null ? mSubject : "");
        // Formats the date with EasUtils.formatDate only when one is set; otherwise null is handed
        // to the serializer as is.
        serializer.data(1479, mLastModifiedDate != null ? EasUtils.formatDate(mLastModifiedDate) : null);
        serializer.data(1478, mMessageClass != null ? mMessageClass : "IPM.StickyNote");
        if (mBody != null) {
            serializer.start(1098).data(1094, mBodyType).data(1099, mBody).end();
        } else {
            // No body: send an empty plain-text body
            serializer.start(1098).data(1094, "1").data(1099, "").end();
        }
        // Emits the 1480 block only for a non-empty list; a list whose names are all null still
        // produces the opening and closing tokens with nothing between them.
        if (mNoteCategories != null && !mNoteCategories.isEmpty()) {
            serializer.start(1480);
            for (Category category : mNoteCategories) {
                // Categories without a name are skipped instead of being written as empty strings.
                if (category.getName() != null) {
                    serializer.data(1481, category.getName());
                }
            }
            serializer.end();
        }
    }

}
