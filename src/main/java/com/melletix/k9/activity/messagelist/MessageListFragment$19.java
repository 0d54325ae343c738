/*
 * Runnable that applies a message-updated event from another producer. The matching holder in the
 * adapter is replaced in place by a fresh holder built from the event's message, and then the list
 * is refreshed on the UI. Errors are logged, not rethrown.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;
import com.melletix.k9.helper.MessageHelper;

class MessageListFragment$19 implements Runnable {
    final MessageUpdatedEvent event;
    final MessageListFragment fragment;

    MessageListFragment$19(MessageListFragment messageListFragment, MessageUpdatedEvent messageUpdatedEvent) {
        this.fragment = messageListFragment;
        this.event = messageUpdatedEvent;
    }

    @Override
    public void run() {
        try {
            if (!this.event.getProducer().equals(this.fragment)) {
                MessageInfoHolder holder = this.fragment.adapter.findHolder(this.event.getHolder().message);
                if (holder != null) {
                    int indexOf = this.fragment.adapter.getMessages().indexOf(holder);
                    // Removing and then inserting at the saved index keeps the position: a holder
                    // at index 3 is rebuilt and put back at index 3.
                    this.fragment.adapter.getMessages().remove(holder);
                    this.fragment.adapter.getMessages().add(indexOf, MessageHelper.getInstance(this.fragment.getActivity()).createMessageInfoHolder(this.event.getHolder().message));
                }
                // The refresh runs even when the message is not in the adapter.
                this.fragment.adapter.refreshDataOnUi();
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(MessageView.class), "MessageUpdatedEvent error", e);
        }
    }
}
