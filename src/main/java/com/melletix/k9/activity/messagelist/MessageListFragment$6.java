/*
 * Pull event listener that updates the sync status display whenever the list enters the
 * PULL_TO_REFRESH state; other states and the mode are ignored.
 */
package com.melletix.k9.activity.messagelist;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class MessageListFragment$6 implements PullToRefreshBase.OnPullEventListener<ListView> {
    final MessageListFragment fragment;

    MessageListFragment$6(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ListView> pullToRefreshBase, PullToRefreshBase.State state, PullToRefreshBase.Mode mode) {
        if (PullToRefreshBase.State.PULL_TO_REFRESH == state) {
            this.fragment.updateSyncStatus();
        }
    }
}
