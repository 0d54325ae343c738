/*
 * Listener fired when the list's last item becomes visible; it asks the account's messaging
 * controller to load more messages into the current folder.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.K9;
import com.melletix.k9.controller.MessagingController;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

class MessageListFragment$5 implements PullToRefreshBase.OnLastItemVisibleListener {
    final MessageListFragment fragment;

    MessageListFragment$5(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onLastItemVisible() {
        // Needs an adapter with a message list, the searchPending flag set, and a folder name; if
        // any of these is missing, nothing loads.
        if (this.fragment.adapter != null && this.fragment.adapter.getMessages() != null && this.fragment.searchPending && this.fragment.folderName != null) {
            MessagingController controller = K9.app.getMessagingController(this.fragment.account);
            // Passes the fixed value 60, the fragment's listener, the controller's own listeners
            // and the unread-first sort setting.
            controller.loadMoreMessages(this.fragment.folderName, this.fragment.activityListener, 60, controller.getListeners(), this.fragment.sortUnreadFirst);
        }
    }
}
