/*
 * Fills the row objects of message lists from messages, through one shared instance built on the
 * application context. createMessageInfoHolder takes the folder and account from the message and
 * looks up or makes that folder's holder. It then has populateMessageInfo copy the message's state
 * and flags into a new row. Folder holders are cached by account and folder, so rows of one folder
 * share a holder until refresh() clears the cache.
 */
package com.melletix.k9.helper;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.activity.FolderInfoHolder;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.internet.IMimeMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the rows of message lists from messages. The folder holders it makes are kept until
 * refresh().
 */
public class MessageHelper {

    /**
     * Made on the first getInstance call and never replaced, so the context of that first call
     * serves every later caller.
     */
    private static MessageHelper instance;

    private final Context context;
    /**
     * Folder holders keyed by account uuid and folder name, such as "abc/INBOX". The map is read
     * and changed only under the instance lock.
     */
    private final Map<String, FolderInfoHolder> folders = new HashMap<String, FolderInfoHolder>();

    private MessageHelper(Context context) {
        this.context = context;
    }

    public static synchronized MessageHelper getInstance(Context context) {
        if (instance == null) {
            // Prefers the application context, so the lasting instance does not keep the caller's
            // context alive, and falls back to the given one when there is none.
            instance = new MessageHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void populateMessageInfo(MessageInfoHolder target, IMessage message, FolderInfoHolder folder, Account account) {
        target.message = message;
        target.folder = folder;
        target.folderName = account.getUuid();
        target.key = message.getUid();
        // Rows are dated by when the message was sent, falling back to when it was received.
        target.date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
        target.read = message.isFlagSet(Flag.SEEN);
        target.flagged = message.isFlagSet(Flag.FLAGGED);
        target.answered = message.isFlagSet(Flag.ANSWERED);
        target.signed = message.isFlagSet(Flag.S_SIGNED);
        target.encrypted = message.isFlagSet(Flag.S_ENCRYPTED_SIGNED);
        // Attachments are only looked up for MIME messages; every other message shows none.
        target.hasAttachments = message instanceof IMimeMessage && ((IMimeMessage) message).hasAttachments();
    }

    public MessageInfoHolder createMessageInfoHolder(IMessage message) {
        // The message must belong to a folder, since both its account and its folder holder come
        // from that folder.
        Folder folder = message.getFolder();
        Account account = folder.getAccount();
        MessageInfoHolder holder = new MessageInfoHolder();
        populateMessageInfo(holder, message, folderHolder(folder, account), account);
        return holder;
    }

    /**
     * Gives the same result as createMessageInfoHolder.
     */
    public MessageInfoHolder toInfoHolder(IMessage message) {
        return createMessageInfoHolder(message);
    }

    /**
     * Synchronized so that two threads cannot both make a holder for one key or change the map at
     * once.
     */
    private synchronized FolderInfoHolder folderHolder(Folder folder, Account account) {
        String key = account.getUuid() + "/" + folder.getName();
        FolderInfoHolder holder = folders.get(key);
        if (holder == null) {
            holder = new FolderInfoHolder(context, folder, account);
            folders.put(key, holder);
        }
        return holder;
    }

    /**
     * Forgets the folder holders, so folders renamed or reloaded since are read again.
     */
    public synchronized void refresh() {
        // Afterwards each folder's next row gets a new holder; rows made earlier keep the holder
        // they already have.
        folders.clear();
    }
}
