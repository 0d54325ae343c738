/*
 * Dialog action callback whose a() calls markAllAsRead on the fragment and whose b() does nothing,
 * leaving every message as it was.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.messagelist.dialogs.MessageListDialogActionCallback;

class MessageListFragment$13 implements MessageListDialogActionCallback {
    final MessageListFragment fragment;

    MessageListFragment$13(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void a() {
        this.fragment.markAllAsRead();
    }

    @Override
    public void b() {
    }
}
