/*
 * Runnable handling a message-removed event: when the event came from another producer, the
 * activity state's message reference is set to null. Exceptions are logged under the MessageView
 * tag and are not rethrown.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.messagelist.events.MessageRemovedEvent;

class MessageListFragment$17 implements Runnable {
    final MessageRemovedEvent event;
    final MessageListFragment fragment;

    MessageListFragment$17(MessageListFragment messageListFragment, MessageRemovedEvent messageRemovedEvent) {
        this.fragment = messageListFragment;
        this.event = messageRemovedEvent;
    }

    @Override
    public void run() {
        try {
            if (!this.event.getProducer().equals(this.fragment)) {
                this.fragment.activityState.setMessageReference(null);
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(MessageView.class), "MessageRemovedEvent error", e);
        }
    }
}
