/*
 * Runnable that applies a message event from another producer to this fragment's list. It finds
 * the event's message in the adapter, turns its list index into a row position, scrolls so the row
 * stays in view, and then refreshes the adapter. Events produced by this fragment are ignored, and
 * any exception is logged and swallowed.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.messagelist.events.AMessageEvent;

class MessageListFragment$16 implements Runnable {
    final AMessageEvent event;
    final MessageListFragment fragment;

    MessageListFragment$16(MessageListFragment messageListFragment, AMessageEvent aMessageEvent) {
        this.fragment = messageListFragment;
        this.event = aMessageEvent;
    }

    @Override
    public void run() {
        try {
            // The producer is compared with equals, so the fragment's own events do no work at
            // all.
            if (!this.event.getProducer().equals(this.fragment)) {
                MessageInfoHolder holder = this.fragment.adapter.findHolder(this.event.getHolder().message);
                // A message missing from the adapter causes neither a scroll nor a refresh.
                if (holder != null) {
                    int indexOf = this.fragment.adapter.getMessages().indexOf(holder);
                    int firstVisiblePosition = this.fragment.listView.getFirstVisiblePosition();
                    int lastVisiblePosition = this.fragment.listView.getLastVisiblePosition();
                    int syncSeparatorPosition = this.fragment.adapter.getSyncSeparatorPosition();
                    // Rows at or after the sync separator are shifted by one
                    if (!(syncSeparatorPosition == -1 || indexOf < syncSeparatorPosition)) {
                        indexOf++;
                    }
                    // Example: separator at 5 and message index 7 give row 8. With the last
                    // visible row at 9, 9 <= 9, so row 9 goes to scrollToPosition.
                    if (indexOf < this.fragment.adapter.getCount() && indexOf >= 0) {
                        // At or beyond the bottom edge: the position is moved one row further, so
                        // the row after the message is brought into view too.
                        if (lastVisiblePosition <= indexOf + 1) {
                            indexOf++;
                            this.fragment.scrollToPosition(indexOf);
                        } else if (firstVisiblePosition >= indexOf) {
                            this.fragment.scrollToPosition(indexOf);
                        }
                    }
                    // Runs whenever the holder was found, whether or not a scroll happened.
                    this.fragment.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(MessageView.class), "AMessageEvent error", e);
        }
    }
}
