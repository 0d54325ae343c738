/*
 * Click handler for the sending-failed notification; it opens the message list on the outbox
 * folder of the account that failed.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;

class MessageListFragment$15$1$1 implements View.OnClickListener {
    final MessageListFragment$15$1 parentRunnable;

    MessageListFragment$15$1$1(MessageListFragment$15$1 messageListFragment$15$1) {
        this.parentRunnable = messageListFragment$15$1;
    }

    @Override
    public void onClick(View view) {
        // Reaches the fragment through the enclosing runnable and its listener, and uses the
        // account captured when the failure was reported.
        MessageListActivity.startFolder(this.parentRunnable.outerListener.fragment.getActivity(), this.parentRunnable.account, this.parentRunnable.account.getOutboxFolderName());
    }
}
