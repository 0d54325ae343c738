package com.melletix.k9.mail.store;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A local folder of mail messages. Subclasses keep the messages in their table and give its SQL;
 * headers are kept in the headers table, which every local store has.
 */
public abstract class AbstractLocalMessageFolder extends AbstractLocalFolder {

    private static final int MAX_PREVIEW_LENGTH = 512;

    protected AbstractLocalMessageFolder(String name, String remoteName, Account account) {
        super(name, remoteName, account);
    }

    /** Counts the messages of the folder with the id given as argument. */
    public abstract String getMessageCountQuery();

    /** Sets the flags (first argument) of the message with the id given as second argument. */
    public abstract String getSaveHeadersQuery();

    /** Selects the date of the oldest message of the folder with the id given as argument. */
    public abstract String getOldestMessageDateQuery();

    /** Selects messages of a folder (first argument) received before a time (second argument). */
    public abstract String getClearMessagesOlderThanWhereClause();

    /** Makes the folder row with the given visible limit. */
    public abstract boolean create(FolderType type, int visibleLimit) throws MessagingException;

    /** Stores the messages in this folder; a copy gets new ids for its parts. */
    protected abstract void appendMessages(IMessage[] messages, boolean copy) throws MessagingException;

    protected abstract void savePartsME(boolean saveAsNew, ArrayList<Part> viewables, long messageId, IMessage message)
            throws IOException, MessagingException;

    protected abstract void saveAttachment(long messageId, Part attachment, boolean saveAsNew)
            throws IOException, MessagingException;

    protected abstract void deleteAttachments(String uid) throws MessagingException;

    /** The messages of the folder; with includeDeleted also those marked deleted. */
    public abstract IMessage[] getMessages(MessageRetrievalListener listener, boolean includeDeleted)
            throws MessagingException;

    /** Removes the messages the where clause selects, with their parts. */
    protected abstract void clearMessagesWhere(String whereClause, String[] whereArgs) throws MessagingException;

    /** Removes every message of the folder. */
    public abstract void clearAllMessages() throws MessagingException;

    /** Writes the message's stored fields again. */
    public abstract void updateMessage(IMessage message) throws MessagingException;

    /** Stores the message's new uid. */
    public abstract void changeUid(IMessage message) throws MessagingException;

    @Override
    public boolean create(FolderType type) throws MessagingException {
        return create(type, mAccount.getDisplayCount());
    }

    @Override
    public void appendMessages(IMessage[] messages) throws MessagingException {
        appendMessages(messages, false);
    }

    @Override
    public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        return getMessages(listener, false);
    }

    @Override
    public int getMessageCount() throws MessagingException {
        open(OpenMode.READ_WRITE);
        return getDatabase().execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                android.database.Cursor cursor = db.rawQuery(getMessageCountQuery(), new String[] { Long.toString(mFolderId) });
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public int getMessageCountWithLocalDeletions() throws MessagingException {
        return getMessages(null, true).length;
    }

    /** The message with the uid, or else the one with the Message-ID. */
    public IMessage getMessage(String uid, String messageId) throws MessagingException {
        IMessage message = getMessage(uid);
        if (message == null && messageId != null) {
            for (IMessage candidate : getMessages(null)) {
                if (messageId.equals(candidate.getMessageId())) {
                    return candidate;
                }
            }
        }
        return message;
    }

    /** The messages of the list that this folder does not hold yet. */
    public List<IMessage> extractNewMessages(List<IMessage> messages) throws MessagingException {
        List<IMessage> newMessages = new ArrayList<IMessage>();
        for (IMessage message : messages) {
            if (getMessage(message.getUid()) == null) {
                newMessages.add(message);
            }
        }
        return newMessages;
    }

    /** True when a message of the folder has the flag. */
    public boolean checkForFlaggedMessages(Flag flag) throws MessagingException {
        for (IMessage message : getMessages(null)) {
            if (message.isFlagSet(flag)) {
                return true;
            }
        }
        return false;
    }

    /** Counts the unread and the flagged messages again and stores the counts. */
    public void resetUnreadAndFlaggedCounts() throws MessagingException {
        int unread = 0;
        int flagged = 0;
        for (IMessage message : getMessages(null)) {
            if (!message.isFlagSet(Flag.SEEN)) {
                unread++;
            }
            if (message.isFlagSet(Flag.FLAGGED)) {
                flagged++;
            }
        }
        setUnreadMessageCount(unread);
        setFlaggedMessageCount(flagged);
    }

    /** Stores the message's headers in place of those stored before, and its flags. */
    public void saveHeaders(final long id, final IMimeMessage message) throws MessagingException {
        deleteHeaders(id);
        getDatabase().execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                if (message instanceof MimeMessage) {
                    try {
                        for (String name : ((MimeMessage) message).getHeaderNames()) {
                            for (String value : message.getHeader(name)) {
                                db.execSQL("INSERT INTO headers (message_id, name, value) VALUES (?, ?, ?)",
                                        new Object[] { id, name, value });
                            }
                        }
                    } catch (MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    }
                }
                db.execSQL(getSaveHeadersQuery(), new Object[] { joinFlags(message.getFlags()), id });
                return null;
            }
        });
    }

    public void deleteHeaders(final long id) throws MessagingException {
        getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.execSQL("DELETE FROM headers WHERE message_id = ?", new Object[] { id });
                return null;
            }
        });
    }

    /** The flags as they are stored: names joined by commas, e.g. "SEEN,FLAGGED". */
    public static String joinFlags(Flag[] flags) {
        StringBuilder sb = new StringBuilder();
        for (Flag flag : flags) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(flag.name());
        }
        return sb.toString().toUpperCase(Locale.US);
    }

    /** The start of the text, with runs of white space made single spaces. */
    public String calculateContentPreview(String text) {
        if (text == null) {
            return null;
        }
        String preview = text.replaceAll("\\s+", " ").trim();
        return preview.length() > MAX_PREVIEW_LENGTH ? preview.substring(0, MAX_PREVIEW_LENGTH) : preview;
    }

    /** The HTML of the message; made from the text when there is none. */
    public String markupContent(String text, String html) {
        if (text.length() > 0 && html.length() == 0) {
            return HtmlConverter.textToHtml(text);
        }
        return html;
    }
}
