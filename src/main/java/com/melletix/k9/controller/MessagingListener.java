/*
 * Supplies empty bodies for controller callbacks. These are both its own and those marked
 * @Override, which come from ActionsListener, ProgressListener or ProgressCallback. It holds no
 * state, so a subclass can react to a single event by overriding one method. The push receivers'
 * latch listeners rely on this: they override only onFolderStatsUpdated and onFolderRenamed. The
 * receivers' notifyPushStatus, in turn, calls onFolderSyncEnabled on each controller listener.
 */
package com.melletix.k9.controller;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.AccountStats;
import com.melletix.k9.activity.ProgressListener;
import com.melletix.k9.helper.ProgressCallback;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;

import java.util.List;

/**
 * Listener for controller events.
 *
 * The default implementation of each of these methods is a no-op so
 * implementations can replace only those methods of interest.
 */
public class MessagingListener extends ActionsListener implements ProgressListener, ProgressCallback {
    public void listFoldersStarted(Account account, String folderName) {
    }

    public void messagesListed(Account account, String folderName, List<IMessage> messages) {
    }

    public void updateAccountStats(AccountStats stats) {
    }

    public void messageStarted(Account account, String folderName, IMessage message) {
    }

    /**
     * Reports one changed property by message uid, property name and new string value, instead of
     * passing the message itself.
     */
    public void messageHeaderChanged(Account account, String folderName, String messageUid,
                                   String messageProperty, String value) {

    }

    public void messageFinished(Account account, String folderName, IMessage message) {
    }

    public void folderStateChanged(Account account, String folderName, String newState) {
    }

    public void folderCountChanged(Account account, String folderName, int unread) {
    }

    @Override
    public void onFolderSyncStarted(Account account, final String folderName) {
    }

    @Override
    public void onFolderSyncFinished(Account account, String folderName) {
    }

    @Override
    public void onFolderMessagesListed(Account account, String folderName, int countSoFar, int countTotal) {
    }

    @Override
    public void onMessageSyncStarted(Account account, String folderName, int countSoFar, int countTotal) {
    }

    @Override
    public void onMessageSyncProgress(Account account, String folderName, int countSoFar, int countTotal) {
    }

    @Override
    public void onMessageSynced(Account account, String folderName, IMessage message) {
    }

    @Override
    public void onMessageAdded(Account account, String folderName, IMessage message) {
    }

    @Override
    public void onMessageDeleted(Account account, String folderName, IMessage message) {

    }

    /**
     * One of the two callbacks the push receivers' latch listeners override. A call reaching such
     * a listener ends the receiver's syncFolder wait.
     */
    @Override
    public void onFolderStatsUpdated(Account account, String folderName, int unreadMessageCount, int flaggedMessageCount) {
    }

    /**
     * The other latch-releasing callback in those listeners, so a rename reported during
     * synchronization also ends the wait.
     */
    @Override
    public void onFolderRenamed(Account account, String oldName, String newName) {
    }

    public void folderCreated(Account account, String name, String displayName) {
    }

    public void attachmentChanged(final Account account, String folderName, String messageUid, IMessage message) {
    }

    public void attachmentStarted(final Account account, String folderName, String messageUid, IMessage message) {
    }

    public void attachmentFinished(final Account account, String folderName, String messageUid, IMessage message) {
    }

    /**
     * Unlike the other attachment callbacks, this one receives the Throwable instead of the
     * message.
     */
    public void attachmentFailed(final Account account, String folderName, String messageUid, Throwable thrown) {
    }

    public void accountStarted(Context context, Account account) {
    }

    public void accountFinished(Context context, Account account) {
    }


    public void messageSent(Account account, IMessage message) {
    }

    public void messageFailed(Account account, IMessage message) {
    }

    public void sendFinished(Account account) {
    }

    public void sendStarted(Account account) {
    }

    /**
     * Receives the drafts folder name alongside the message that was not sent.
     */
    public void messageUnsent(Account account, String draftsFolderName, IMessage message) {
    }

    public void folderError(Account account, final String folderName, Exception e) {
    }

    @Override
    public void onAccountRemoved(Account account) {
    }

    @Override
    public void onFolderStatusChanged(Account account, String folderName, int unreadMessageCount, Folder.FolderType type) {
    }

    /**
     * Target of the push receivers' notifyPushStatus. This default ignores it, so a listener must
     * override it to track push state per folder.
     */
    @Override
    public void onFolderSyncEnabled(Account account, String folder, boolean pushState) {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onAttachmentDownloading(Account account, IMessage message, Part part,
                                        Object context, boolean requiresUserConfirmation) {
    }

    @Override
    public void onAttachmentDownloaded(Account account, IMessage message, Part part, Object context) {
    }

    /**
     * Carries a string as its final argument, where the downloading and downloaded callbacks have
     * none.
     */
    @Override
    public void onAttachmentDownloadFailed(Account account, IMessage message, Part part, Object context, String requestString2) {
    }

    @Override
    public void onSendStarted(Account account) {
    }

    @Override
    public void onSendFinished(Account account) {
    }

    @Override
    public void onFolderExpunged(Account account, String folder) {

    }

    @Override
    public void onFolderClosed(Account account, String folder) {
    }

    @Override
    public void onBusyChanged(boolean b) {
    }

    public void messageProgress(Account account, String folderName, IMessage message, int countSoFar, int countTotal) {
    }

    public void pollStarted(Account account) {
    }

    @Override
    public void onSearchFinished(Account account, String folder) {
    }

    @Override
    public void onMessagesLoaded(Account account, String folderId, int start, List<IMessage> messages) {
    }

    @Override
    public void onMessageMoved(Account account, String folderId, String targetFolderId) {
    }

    @Override
    public void onFolderLoaded(Account account, String folderId, int count) {
    }

    public void accountCleared(Account account) {
    }

    /**
     * The total count arrives as a long and the size as a double; both are ignored here.
     */
    @Override
    public void progressChanged(long totalCount, double actualSize) {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Empty here, so calling it on a plain MessagingListener has no effect.
     */
    @Override
    public void clearQueue() {

    }

    /**
     * Receives a whole list of messages sharing one flag change in a single call, rather than one
     * call per message.
     */
    public void flagsChanged(List<IMessage> messages, Flag flag) {
    }
}
