package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageRetrievalListener;

import java.util.Date;

/**
 * A folder of an account's store: messages, or Exchange items (contacts, calendar, notes, tasks).
 */
public abstract class Folder {
    protected final Account mAccount;

    private String status = null;
    private long lastChecked = 0;
    private long lastPush = 0;

    public enum OpenMode {
        READ_WRITE,
        READ_ONLY
    }

    public enum FolderType {
        HOLDS_MESSAGES,
        HOLDS_CONTACTS,
        HOLDS_CALENDAR,
        HOLDS_NOTES,
        HOLDS_TASKS
    }

    public enum FolderClass {
        NO_CLASS,
        FIRST_CLASS,
        SECOND_CLASS;

        /** No class here inherits another, so each stands for itself. */
        public static FolderClass translate(FolderClass folderClass) {
            return folderClass;
        }
    }

    protected Folder(Account account) {
        mAccount = account;
    }

    /**
     * Opens the folder; may be called on an open folder, when it only checks the mode.
     */
    public abstract void open(OpenMode mode) throws MessagingException;

    public abstract void close();

    public abstract boolean isOpen();

    public abstract OpenMode getMode();

    public abstract boolean create(FolderType type) throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract int getMessageCount() throws MessagingException;

    public abstract int getUnreadMessageCount() throws MessagingException;

    public abstract int getFlaggedMessageCount() throws MessagingException;

    public abstract int getMessagesCountByFlag(Flag flag, boolean set);

    public abstract IMessage getMessage(String uid) throws MessagingException;

    /**
     * The message with the uid, its body fetched too when withBody is set; null when the folder
     * does not hold it or it can't be read.
     */
    public IMessage getMessage(String uid, MessageRetrievalListener listener, boolean withBody) {
        try {
            IMessage message = getMessage(uid);
            if (message != null && withBody) {
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                fetch(new IMessage[] { message }, fp, listener);
            }
            return message;
        } catch (MessagingException e) {
            MLog.warn(MLog.getTag(this), "Unable to load message " + uid, e);
            return null;
        }
    }

    /**
     * Messages start..end (1-based, inclusive), newest first, not before earliestDate when given.
     */
    public abstract IMessage[] getMessages(int start, int end, Date earliestDate,
            MessageRetrievalListener listener) throws MessagingException;

    public abstract IMessage[] getMessagesWithUnreadFirst(int start, int end, Date earliestDate,
            boolean unreadFirst, MessageRetrievalListener listener) throws MessagingException;

    public abstract IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException;

    public abstract IMessage[] getMessages(String[] uids, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract void appendMessages(IMessage[] messages) throws MessagingException;

    public abstract void setFlags(IMessage[] messages, Flag[] flags, boolean value) throws MessagingException;

    /**
     * Sets or clears the flags on every message of the folder.
     */
    public abstract void setFlags(Flag[] flags, boolean value) throws MessagingException;

    public abstract String getUidFromMessageId(IMessage message) throws MessagingException;

    public abstract void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException;

    public abstract Flag[] getPermanentFlags();

    public abstract void delete(boolean recurse) throws MessagingException;

    public abstract String getName();

    /**
     * The push state to keep after the given message was pushed.
     */
    public abstract String getNewPushState(String oldPushState, IMessage message);

    /**
     * Removes messages marked deleted; folders that keep none do nothing.
     */
    public void expunge() throws MessagingException {
    }

    /**
     * The name of the folder on the server.
     */
    public String getRemoteName() {
        return getName();
    }

    public Account getAccount() {
        return mAccount;
    }

    /**
     * Reloads the folder's settings; folders without stored settings have none to load.
     */
    public void refresh(Preferences preferences) throws MessagingException {
    }

    public FolderClass getDisplayClass() {
        return FolderClass.NO_CLASS;
    }

    public FolderClass getPushClass() {
        return getDisplayClass();
    }

    public String getPushState() {
        return null;
    }

    public void setPushState(String state) throws MessagingException {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) throws MessagingException {
        this.status = status;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) throws MessagingException {
        this.lastChecked = lastChecked;
    }

    public long getLastPush() {
        return lastPush;
    }

    public void setLastPush(long lastPush) throws MessagingException {
        this.lastPush = lastPush;
    }

    @Override
    public String toString() {
        return getName();
    }
}
