/*
 * Runnable handling a message-opened event from another producer by storing a reference built from
 * the event's holder as the activity state's current message. Events from this fragment are
 * ignored, and exceptions are logged, not rethrown.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.messagelist.events.MessageOpenedEvent;

class MessageListFragment$18 implements Runnable {
    final MessageOpenedEvent event;
    final MessageListFragment fragment;

    MessageListFragment$18(MessageListFragment messageListFragment, MessageOpenedEvent messageOpenedEvent) {
        this.fragment = messageListFragment;
        this.event = messageOpenedEvent;
    }

    @Override
    public void run() {
        try {
            if (!this.event.getProducer().equals(this.fragment)) {
                // The reference comes from the event's holder, not from any holder in this
                // fragment's adapter.
                this.fragment.activityState.setMessageReference(MessageReference.fromHolder(this.event.getHolder()));
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(MessageView.class), "MessageOpenedEvent error", e);
        }
    }
}
