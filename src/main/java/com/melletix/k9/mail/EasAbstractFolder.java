/*
 * Base for server-synchronized folders: it holds a display name, a server name used as the remote
 * key, a parent id and a folder type, and keeps two per-folder tokens, the sync key and the push
 * state. Both tokens live in the Account, keyed by the remote name. The getters re-read them from
 * the account on every call and seed "0" when none is stored, so the fields only cache the last
 * value read or written. Opening just sets a flag, and the two message-listing methods return null
 * here.
 */
package com.melletix.k9.mail;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EasAbstractFolder extends Folder {

    protected String displayName;
    protected String serverName;
    protected String parentId = null;
    protected boolean open = false;
    protected final AtomicBoolean isLockedAgainstClosing = new AtomicBoolean(false);
    /**
     * "0" is the initial token value, also used when the account has none stored.
     */
    protected String syncKey = "0";
    protected String pushState = "0";
    protected int folderType;

    public EasAbstractFolder(
            Account account,
            String displayName,
            String serverName,
            int folderType) {
        super(account);
        setDisplayName(displayName);
        setServerName(serverName);
        this.folderType = folderType;
    }

    @Override
    public void open(OpenMode mode) throws MessagingException {
        // No server work happens on open; the mode is ignored and only isOpen changes.
        open = true;
    }

    public int getFolderType() {
        return folderType;
    }

    public String getParentId() {
        return parentId;
    }

    /**
     * @param parentId the parentId to set
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Get the foldersyncKey to be used on the server for synchronization
     */
    public String getSyncKey() throws MessagingException {
        // The account's stored value overrides the field on each call. Example: if nothing is
        // stored, null comes back, so setSyncKey("0") saves "0" and the method returns "0".
        syncKey = mAccount.getFolderSyncKey(getRemoteName());
        if (syncKey == null) {
            MLog.debug("mySecureMail","Reset SyncKey to 0");
            setSyncKey("0");
        }
        return syncKey;
    }

    /**
     * Set the foldersyncKey to be used on the server for synchronization
     */
    public void setSyncKey(String syncKey) throws MessagingException {
        this.syncKey = syncKey;
        // A null key is kept in the field but not written to the account, so the next getSyncKey
        // still returns the stored value.
        if (this.syncKey != null) {
            mAccount.setFolderSyncKey(getRemoteName(), this.syncKey);
        }
        MLog.error("XPXP",getName() + " folder sync key set to: " + syncKey);
    }

    /**
     * Request revert of foldersyncKey
     */
    public void revertSyncKey() throws MessagingException {
        // Only the account copy changes; the field is refreshed on the next getSyncKey call.
        mAccount.resetFolderSyncKey(getRemoteName());
        MLog.error("XPXP",getName() + " folder bad sync key - revert to previous successful");
    }

    /**
     * Get the folderpushState to be used on the server for synchronization
     */
    @Override
    public String getPushState() {
        // Uses the same read-through-and-seed pattern as getSyncKey, applied to the push state.
        pushState = mAccount.getFolderPushState(getRemoteName());
        if (pushState == null) {
            MLog.debug("mySecureMail","Reset PushState to 0");
            setPushState("0");
        }
        return pushState;
    }

    /**
     * Set the folderpushState to be used on the server for synchronization
     */
    @Override
    public void setPushState(String pushState) {
        this.pushState = pushState;
        if (this.pushState != null) {
            mAccount.setFolderPushState(getRemoteName(), this.pushState);
        }
        MLog.error("XPXP",getName() + " folder sync key set to: " + pushState);
    }

    @Override
    public String getRemoteName() {
        // The server name keys all stored tokens, so changing it makes later lookups use a
        // different account entry.
        return getServerName();
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @return the serverName
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @param serverName the serverName to set
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public IMessage[] getMessages(int start, int end, Date earliestDate,
            MessageRetrievalListener listener) throws MessagingException {
        // Returns null rather than an empty array, so callers must handle null.
        return null;
    }

    @Override
    public IMessage[] getMessagesWithUnreadFirst(int start, int end,
            Date earliestDate, boolean fillPreviews, MessageRetrievalListener listener) throws MessagingException {
        return null;
    }

}
