/*
 * A base listener for message screens to subclass, overriding only the hooks they need; every hook
 * is empty, so unneeded events are dropped. Three controller callbacks are routed onto this
 * class's own names, so a screen overriding onMessageRemoved, onMessageChanged or onFlagsChanged
 * handles deletes, syncs and flag changes without touching the controller's method names.
 */
package com.melletix.k9.activity;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;

import java.util.List;

/**
 * The events a screen showing messages gets from the messaging controller: syncs, loading,
 * searches and changes to the messages it lists. Every method is a no-op here, but the
 * controller's reports of a message deleted or synced, handed on as one removed or changed, and of
 * flags set, handed on as flags changed.
 */
public class ActivityListener extends MessagingListener {

    public void onIdle() {
    }

    public void updateAppIconBadge(Account account, String folderServerId, int badgeNum, Folder.FolderType folderType) {
    }

    public void onSyncStarted(Account account, String folderName) {
    }

    public void onSyncFinished(Account account, String folderName, int totalMessagesFetched, int newMessagesFetched) {
    }

    public void onSyncFailed(Account account, String folderName, String message) {
    }

    public void onSyncError(Account account, Exception exception) {
    }

    public void onLoadingStarted(Account account, String folderName) {
    }

    public void onLoadingStopped(Account account, String folderName, String startTime) {
    }

    public void onFolderListed(Account account, String folderName, int unread) {
    }

    public void onMessageReceived(Account account, String folderName, IMessage message) {
    }

    /**
     * Reached directly and from onMessageSynced, so an override here sees plain changes and synced
     * messages alike.
     */
    public void onMessageChanged(Account account, String folder, IMessage message) {
    }

    public void onMessageUpdated(Account account, String folder, IMessage message) {
    }

    public void onMessagesAdded(Account account, String folderName, List<IMessage> messages) {
    }

    public void onMessageAddedToPage(Account account, String folder, IMessage message, int index, int total) {
    }

    public void onMessageQueued(Account account, String folderName, IMessage message) {
    }

    public void onMessageReferenceChanged(Account account, String origFolderName, String origUID, String newUID,
            String newFolderName) {
    }

    /**
     * Reached from onMessageDeleted as well as directly.
     */
    public void onMessageRemoved(Account account, String folder, IMessage message) {
    }

    /**
     * A subclass that overrides this without calling super cuts the bridge, and its
     * onMessageRemoved no longer hears of deletions.
     */
    @Override
    public void onMessageDeleted(Account account, String folderName, IMessage message) {
        onMessageRemoved(account, folderName, message);
    }

    @Override
    public void onMessageSynced(Account account, String folderName, IMessage message) {
        // A synced message is treated as a changed one, so one refresh path covers both.
        onMessageChanged(account, folderName, message);
    }

    public void onMessageDeletedFromFolder(Account account, IMessage message) {
    }

    /**
     * Takes the messages and the one flag that changed on them, as passed to flagsChanged.
     */
    public void onFlagsChanged(List<IMessage> messages, Flag flag) {
    }

    /**
     * Overriding this without super likewise stops onFlagsChanged from being called.
     */
    @Override
    public void flagsChanged(List<IMessage> messages, Flag flag) {
        onFlagsChanged(messages, flag);
    }

    public void onAccountCleared(Account account) {
    }

    public void onSearchLoadingStarted(Account account, String folder) {
    }

    public void onSearchPageStarted(Account account, String folder, int page) {
    }

    public void onSearchResultsAppended(Account account, String folder, int count, List<IMessage> messages) {
    }

    public void onRemoteSearchFailed(Account account, String folder, String error) {
    }
}
