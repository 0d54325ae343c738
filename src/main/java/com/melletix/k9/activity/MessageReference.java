/*
 * Names one message by account uuid, folder name and uid, travels inside Intents and Bundles as a
 * Parcelable, and is turned back into the message by retrieveMessage from the account's local
 * store. equals and hashCode both use all three fields and accept nulls, so two references built
 * separately for the same message compare equal.
 */
package com.melletix.k9.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;

/**
 * Points at one message: the account's uuid, the folder's name and the message's uid.
 */
public class MessageReference implements Parcelable {

    public String accountUuid;
    public String folderName;
    public String uid;

    public MessageReference() {
    }

    /**
     * Needs holder.message to be non-null; the reference comes from the message itself.
     */
    public static MessageReference fromHolder(MessageInfoHolder holder) {
        return holder.message.getReference();
    }

    public static MessageReference fromMessageInfoHolder(MessageInfoHolder holder) {
        return fromHolder(holder);
    }

    /**
     * The message from the account's local store, or null when it is gone.
     */
    public IMessage retrieveMessage(Context context) {
        // Gives null for an unknown account, a missing folder or a MessagingException, and logs
        // the exception.
        try {
            Account account = Preferences.getPreferences(context).getAccount(accountUuid);
            if (account == null) {
                return null;
            }
            AbstractLocalMessageFolder folder = account.getLocalStore().getFolder(folderName);
            if (folder == null) {
                return null;
            }
            // The folder is opened before getMessage reads from it.
            folder.open(Folder.OpenMode.READ_WRITE);
            return folder.getMessage(uid);
        } catch (MessagingException e) {
            MLog.error(MLog.getTag(this), "Could not retrieve message " + this, e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) {
            return false;
        }
        MessageReference other = (MessageReference) o;
        return same(accountUuid, other.accountUuid) && same(folderName, other.folderName) && same(uid, other.uid);
    }

    /**
     * Two nulls count as equal; a null and a value do not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal references hash alike.
        int h = accountUuid == null ? 0 : accountUuid.hashCode();
        h = 31 * h + (folderName == null ? 0 : folderName.hashCode());
        return 31 * h + (uid == null ? 0 : uid.hashCode());
    }

    @Override
    public String toString() {
        return "MessageReference{" + accountUuid + ", " + folderName + ", " + uid + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(accountUuid);
        dest.writeString(folderName);
        dest.writeString(uid);
    }

    public static final Parcelable.Creator<MessageReference> CREATOR = new Parcelable.Creator<MessageReference>() {
        @Override
        public MessageReference createFromParcel(Parcel in) {
            MessageReference ref = new MessageReference();
            ref.accountUuid = in.readString();
            ref.folderName = in.readString();
            ref.uid = in.readString();
            return ref;
        }

        @Override
        public MessageReference[] newArray(int size) {
            return new MessageReference[size];
        }
    };
}
