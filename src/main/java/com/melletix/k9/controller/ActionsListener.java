package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.AccountStats;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;

import java.util.List;

/**
 * Listener for the events the controllers and their command managers send. Every method is a
 * no-op, so a listener overrides only those it needs.
 */
public class ActionsListener {

    public void onStarted() {
    }

    public void onFinished() {
    }

    public void onCancelled() {
    }

    public void onBusyChanged(boolean busy) {
    }

    public void onAccountChanged(Account account) {
    }

    public void onAccountRemoved(Account account) {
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

    public void onFoldersListed(Account account, Folder[] folders, Folder.FolderType type) {
    }

    public void onFolderSyncStarted(Account account, String folderName) {
    }

    public void onFolderSyncFinished(Account account, String folderName) {
    }

    public void onFolderSyncEnabled(Account account, String folder, boolean pushState) {
    }

    public void onFolderMessagesListed(Account account, String folderName, int countSoFar, int countTotal) {
    }

    public void onFolderStatsUpdated(Account account, String folderName, int unreadMessageCount, int flaggedMessageCount) {
    }

    public void onFolderStatusChanged(Account account, String folderName, int unreadMessageCount, Folder.FolderType type) {
    }

    public void onFolderRenamed(Account account, String oldName, String newName) {
    }

    public void onFolderExpunged(Account account, String folder) {
    }

    public void onFolderClosed(Account account, String folder) {
    }

    public void onFolderLoaded(Account account, String folderId, int count) {
    }

    public void onMessageSyncStarted(Account account, String folderName, int countSoFar, int countTotal) {
    }

    public void onMessageSyncProgress(Account account, String folderName, int countSoFar, int countTotal) {
    }

    public void onMessageSynced(Account account, String folderName, IMessage message) {
    }

    public void onMessageAdded(Account account, String folderName, IMessage message) {
    }

    public void onMessageDeleted(Account account, String folderName, IMessage message) {
    }

    public void onMessageMoved(Account account, String folderId, String targetFolderId) {
    }

    public void onMessagesLoaded(Account account, String folderId, int start, List<IMessage> messages) {
    }

    public void onSearchFinished(Account account, String folder) {
    }

    /**
     * The messages of a search that were checked against it and match.
     */
    public void onSearchVerified(Account account, String folder, List<IMessage> messages) {
    }

    public void sendingFailed(Account account) {
    }

    public void onSendStarted(Account account) {
    }

    public void onSendFinished(Account account) {
    }

    public void onAttachmentDownloading(Account account, IMessage message, Part part, Object context,
            boolean requiresUserConfirmation) {
    }

    public void onAttachmentDownloaded(Account account, IMessage message, Part part, Object context) {
    }

    public void onAttachmentDownloadFailed(Account account, IMessage message, Part part, Object context,
            String error) {
    }
}
