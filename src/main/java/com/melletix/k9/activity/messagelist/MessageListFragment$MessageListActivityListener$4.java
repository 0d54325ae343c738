/*
 * Runnable posted to the fragment's handler when a remote search fails. It writes a debug log line
 * and changes no list or progress state.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.MLog;

class MessageListFragment$MessageListActivityListener$4 implements Runnable {
    final MessageListFragment$MessageListActivityListener listener;

    MessageListFragment$MessageListActivityListener$4(MessageListFragment$MessageListActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        MLog.debug("MessageListFragment", "Remote search failed. See stacktrace for a reason");
    }
}
