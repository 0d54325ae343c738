/*
 * Runnable that toggles one message's flagged state. It asks the account's messaging controller to
 * set or clear FLAGGED, refreshes the list, flips the holder's local flag and dispatches a
 * message-updated event.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.K9;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;
import com.melletix.k9.mail.Flag;

class MessageListFragment$8 implements Runnable {
    final MessageInfoHolder holder;
    final MessageListFragment fragment;

    MessageListFragment$8(MessageListFragment messageListFragment, MessageInfoHolder messageInfoHolder) {
        this.fragment = messageListFragment;
        this.holder = messageInfoHolder;
    }

    @Override
    public void run() {
        // The target value is the inverse of holder.flagged, read before that field is flipped
        // below.
        K9.app.getMessagingController(this.holder.message.getFolder().getAccount()).setFlag(this.holder.message.getFolder().getName(), new String[]{this.holder.key}, Flag.FLAGGED, !this.holder.flagged);
        this.fragment.adapter.refreshDataOnUi();
        // Flipped only after setFlag, so the controller received the new state computed from the
        // old value.
        this.holder.flagged = !this.holder.flagged;
        this.fragment.dispatchMessageEvent(new MessageUpdatedEvent(this.fragment, this.holder));
    }
}
