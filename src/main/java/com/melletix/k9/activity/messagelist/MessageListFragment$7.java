/*
 * Runnable that stops the action-bar progress animation and ends the pull-to-refresh list's
 * refreshing state.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$7 implements Runnable {
    final MessageListFragment fragment;

    MessageListFragment$7(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void run() {
        this.fragment.actionBarProgress.clearAnimation();
        // Only the list is null-checked; actionBarProgress is used without a check.
        if (this.fragment.pullToRefreshList != null) {
            this.fragment.pullToRefreshList.onRefreshComplete();
        }
    }
}
