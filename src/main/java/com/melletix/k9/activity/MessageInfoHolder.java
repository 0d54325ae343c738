package com.melletix.k9.activity;

import com.melletix.k9.K9;
import com.melletix.k9.helper.MessageHelper;
import com.melletix.k9.mail.IMessage;

import java.util.Date;

/**
 * One row of a message list: the message, its folder and the state the list shows. folderName
 * holds the uuid of the message's account.
 */
public class MessageInfoHolder {

    public IMessage message;
    public FolderInfoHolder folder;
    public String folderName;
    public String key;
    public Date date;
    public boolean read;
    public boolean flagged;
    public boolean answered;
    public boolean signed;
    public boolean encrypted;
    public boolean hasAttachments;
    public boolean checked;
    public boolean selected;

    /**
     * The holder of the referenced message, or null when the message is gone.
     */
    public static MessageInfoHolder fromReference(MessageReference reference) {
        IMessage message = reference.retrieveMessage(K9.app);
        return message == null ? null : MessageHelper.getInstance(K9.app).toInfoHolder(message);
    }
}
