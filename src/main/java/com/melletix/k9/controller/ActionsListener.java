/*
 * Base type for anything that wants the controllers' events. A listener either registers on a
 * controller or is passed with a single call, and it receives each callback that the controller
 * reaches. Every method here is an empty default, so a subclass overrides only the events it
 * needs. The one method with a body forwards a failed sync to onFolderRenamed.
 */
package com.melletix.k9.controller;

import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;
import java.util.List;
import com.melletix.k9.Account;
import com.melletix.k9.AccountStats;
import com.melletix.k9.mail.Folder;

/**
 * Hears what the controllers do for an account: syncs, folder lists and stats, sending, errors.
 * Every callback does nothing unless a listener overrides it.
 */
public abstract class ActionsListener {

    public void listFoldersStarted(Account account, String folderName) {
    }

    public void onFoldersListed(Account account, Folder[] folders, Folder.FolderType type) {
    }

    public void onAccountChanged(Account account) {
    }

    public void onAccountError(Account account, Exception e) {
    }

    public void onAccountProgress(Account account, long oldSize, long newSize) {
    }

    public void onAccountStatsUpdated(Account account, AccountStats stats) {
    }

    public void onAccountSyncStarted(Account account) {
    }

    public void onAccountSyncFinished(Account account) {
    }

    public void onBusyChanged(boolean busy) {
    }

    public void onCancelled() {
    }

    public void onFinished() {
    }

    public void onFolderSyncStarted(Account account, String folderName) {
    }

    /**
     * A failed sync; the same report as onFolderRenamed, under which the Exchange controllers give
     * it and the listeners that wait for a sync's end take it.
     */
    public void onFolderSyncFailed(Account account, String folderName, String message) {
        // A listener that overrides onFolderRenamed receives every sync failure there too, with
        // the failure text in place of the new name, unless it also overrides this method.
        onFolderRenamed(account, folderName, message);
    }

    public void onFolderSyncEnabled(Account account, String folderName, boolean enabled) {
    }

    /**
     * The messaging controller passes -1 for both counts after a flag change, and 0 unread after
     * it marks a folder read.
     */
    public void onFolderStatsUpdated(Account account, String folderName, int unreadMessageCount, int flaggedMessageCount) {
    }

    public void onFolderStatusChanged(Account account, String folderName, int unreadMessageCount, Folder.FolderType type) {
    }

    public void onFolderRenamed(Account account, String oldName, String newName) {
    }

    public void onFolderExpunged(Account account, String folderName) {
    }

    public void onFolderClosed(Account account, String folderName) {
    }

    public void onMessageSyncStarted(Account account, String folderName, int countSoFar, int countTotal) {
    }

    public void onSendStarted(Account account) {
    }

    public void onSendFinished(Account account) {
    }

    public void onAccountRemoved(Account account) {
    }

    public void onFolderSyncFinished(Account account, String folderName) {
    }

    /**
     * From the messaging controller: how many messages were fetched for the folder's window, and
     * how many the server folder holds in total.
     */
    public void onFolderMessagesListed(Account account, String folderName, int countSoFar, int countTotal) {
    }

    /**
     * countSoFar and countTotal count only the new messages being stored, for example 3 of 7.
     */
    public void onMessageSyncProgress(Account account, String folderName, int countSoFar, int countTotal) {
    }

    public void onMessageSynced(Account account, String folderName, IMessage message) {
    }

    public void onMessageAdded(Account account, String folderName, IMessage message) {
    }

    public void onMessageDeleted(Account account, String folderName, IMessage message) {
    }

    /**
     * The messaging controller passes folder names here, once per source folder of a move.
     */
    public void onMessageMoved(Account account, String folderId, String targetFolderId) {
    }

    public void onMessagesLoaded(Account account, String folderId, int start, List<IMessage> messages) {
    }

    public void onFolderLoaded(Account account, String folderId, int count) {
    }

    public void onSearchFinished(Account account, String folder) {
    }

    /**
     * context is the tag given to the attachment load, handed back unchanged.
     */
    public void onAttachmentDownloaded(Account account, IMessage message, Part part, Object context) {
    }

    public void onStarted() {
    }

    /**
     * requiresUserConfirmation is false whenever the messaging controller starts a load.
     */
    public void onAttachmentDownloading(Account account, IMessage message, Part part, Object context,
            boolean requiresUserConfirmation) {
    }

    public void onAttachmentDownloadFailed(Account account, IMessage message, Part part, Object context,
            String error) {
    }

    /**
     * The messages of a search that were checked against it and match.
     */
    public void onSearchVerified(Account account, String folder, List<IMessage> messages) {
    }

    public void sendingFailed(Account account) {
    }

    /**
     * One of the accounts the listener was registered for changed.
     */
    public void onChange(Account[] accounts, List<CommandManager.AccountChange> changes) {
    }
}
