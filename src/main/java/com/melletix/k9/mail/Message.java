/*
 * Holds the state a message keeps besides its content: uid, folder, flags, internal date and
 * message number. Date getters take the sent date from the subclass and fall back to the internal
 * date. Every flag setter goes through setFlag, so a subclass that stores flags overrides that one
 * method. Equality and hashing rest on the uid and the folder.
 */
package com.melletix.k9.mail;

import com.melletix.k9.activity.MessageReference;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * State every message keeps besides its content: uid, folder, flags and dates.
 */
public abstract class Message implements IMessage {

    public enum RecipientType {
        TO, CC, BCC,
    }

    protected String mUid;

    /**
     * A set, so setting a flag twice keeps one entry; getFlags returns them in no fixed order.
     */
    protected Set<Flag> mFlags = new HashSet<Flag>();

    protected Date mInternalDate;

    protected Folder mFolder;

    private int mMessageNumber;

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        this.mUid = uid;
    }

    @Override
    public Folder getFolder() {
        return mFolder;
    }

    public void setFolder(Folder folder) {
        this.mFolder = folder;
    }

    @Override
    public int getMessageNumber() {
        return mMessageNumber;
    }

    @Override
    public void setMessageNumber(int number) {
        mMessageNumber = number;
    }

    @Override
    public Date getInternalDate() {
        return mInternalDate;
    }

    public void setInternalDate(Date internalDate) {
        this.mInternalDate = internalDate;
    }

    @Override
    public Date getReceivedDate() {
        // The received date is the internal date; both stay null until setInternalDate is called.
        return mInternalDate;
    }

    /**
     * The sent date, or the internal date when the message has none.
     */
    public Date getDate() {
        Date date = getSentDate();
        return date != null ? date : getInternalDate();
    }

    @Override
    public long getTimestamp() {
        Date date = getDate();
        // A message with neither date gets timestamp 0, so it sorts before every dated one.
        return date != null ? date.getTime() : 0;
    }

    @Override
    public boolean isBefore(Date date) {
        Date myDate = getSentDate();
        // Uses the same fallback as getDate. A message with neither date is never before the given
        // date.
        if (myDate == null) {
            myDate = getInternalDate();
        }
        if (myDate != null) {
            return myDate.before(date);
        }
        return false;
    }

    @Override
    public Flag[] getFlags() {
        // A new array on each call; changing it leaves the message's flags as they are.
        return mFlags.toArray(new Flag[0]);
    }

    @Override
    public boolean isFlagSet(Flag flag) {
        return mFlags.contains(flag);
    }

    /**
     * Changes the flag on this object only; subclasses that store it override this.
     */
    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
    }

    @Override
    public void updateFlag(Flag flag, boolean set) throws MessagingException {
        setFlag(flag, set);
    }

    @Override
    public void setFlags(Flag[] flags, boolean set) throws MessagingException {
        // Each flag passes through setFlag, so an override there sees every one of them.
        for (Flag flag : flags) {
            setFlag(flag, set);
        }
    }

    /**
     * Replaces all flags with the given ones.
     */
    @Override
    public void setFlags(Flag[] flags) throws MessagingException {
        // After the clear, setFlag is called only with set true, so an override there is told of
        // the flags added but not of those removed. An empty array leaves no flags.
        mFlags.clear();
        setFlags(flags, true);
    }

    @Override
    public Set<String> getLabels() {
        return Collections.emptySet();
    }

    @Override
    public MessageReference getReference() {
        // Without a folder, the reference gets only the uid; account and folder name stay unset.
        MessageReference ref = new MessageReference();
        if (mFolder != null) {
            ref.accountUuid = mFolder.getAccount().getUuid();
            ref.folderName = mFolder.getName();
        }
        ref.uid = mUid;
        return ref;
    }

    @Override
    public void save() throws MessagingException {
    }

    /**
     * Messages are the same when they have the same uid in the same folder of the same account.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Message other = (Message) o;
        // A null uid makes this false for every argument; otherwise both uid and folder must
        // match.
        return mUid != null && mUid.equals(other.mUid) && sameFolder(mFolder, other.mFolder);
    }

    private static boolean sameFolder(Folder a, Folder b) {
        if (a == null || b == null) {
            // Two messages without folders share one; a message with a folder and one without do
            // not.
            return a == b;
        }
        // Folders match by name and by the very same Account object.
        return a.getName().equals(b.getName()) && a.getAccount() == b.getAccount();
    }

    @Override
    public int hashCode() {
        int result = mUid != null ? mUid.hashCode() : 0;
        // The account is left out, which keeps equal messages at equal hashes. Uid "7" in "INBOX"
        // gives 31 * "7".hashCode() + "INBOX".hashCode().
        return 31 * result + (mFolder != null ? mFolder.getName().hashCode() : 0);
    }
}
