/*
 * Messaging listener that refreshes the activity's action bar when a folder status change, a stats
 * update or a folder rename concerns what the screen shows. The unified inbox uses one instance
 * per account, and the other modes share a single instance.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderType;

class MessageListActivity$UnreadMessagesListener extends MessagingListener {
    final MessageListActivity activity;

    MessageListActivity$UnreadMessagesListener(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    public void onFolderStatusChanged(Account account, String folderName, int unreadMessageCount, Folder.FolderType folderType) {
        refreshIfRelevant(account, folderName);
    }

    @Override
    public void onFolderRenamed(Account account, String oldFolderName, String newFolderName) {
        refreshIfRelevant(account, oldFolderName);
    }

    @Override
    public void onFolderStatsUpdated(Account account, String folderName, int unreadMessages, int flaggedMessages) {
        refreshIfRelevant(account, folderName);
    }

    private void refreshIfRelevant(Account account, String folderName) {
        Account currentAccount = this.activity.mainState.getAccount();
        if (this.activity.mainFragmentRef == null) {
            return;
        }
        // In unified inbox mode the refresh runs for any account and folder; otherwise it runs
        // only for the current account's inbox. For example, a stats update for another account's
        // inbox is ignored in folder view but refreshes the bar in unified mode.
        if (!(this.activity.mainState.getMode() == MainActivityMode.UNIFIED_INBOX || (currentAccount != null && currentAccount.equals(account) && currentAccount.getInboxFolderName().equals(folderName)))) {
            return;
        }
        this.activity.refreshActionBar();
    }
}
