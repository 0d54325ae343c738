/*
 * Messaging listener that reacts to send failures by posting a runnable onto the activity's UI
 * thread to update the fragment's notification panel.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;

class MessageListFragment$15 extends MessagingListener {
    final MessageListFragment fragment;

    MessageListFragment$15(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void sendingFailed(Account account) {
        // The isAdded check guards the getActivity() call; the posted runnable checks isAdded
        // again when it runs.
        if (this.fragment.isAdded()) {
            this.fragment.getActivity().runOnUiThread(new MessageListFragment$15$1(this, account));
        }
    }
}
