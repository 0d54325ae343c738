/*
 * Dialog action callback tied to the fragment's shared pendingMessages field: a() moves those
 * messages to the spam folder, b() drops them, and both clear the field.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.messagelist.dialogs.MessageListDialogActionCallback;

class MessageListFragment$14 implements MessageListDialogActionCallback {
    final MessageListFragment fragment;

    MessageListFragment$14(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void a() {
        this.fragment.moveToSpamFolder(this.fragment.pendingMessages);
        // Cleared after the move so that a later action does not reuse the same list.
        this.fragment.pendingMessages = null;
    }

    @Override
    public void b() {
        this.fragment.pendingMessages = null;
    }
}
