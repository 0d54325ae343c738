/*
 * Runnable run on the UI thread after an account is cleared; it makes the fragment reload its
 * messages.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$MessageListActivityListener$5 implements Runnable {
    final MessageListFragment$MessageListActivityListener listener;

    MessageListFragment$MessageListActivityListener$5(MessageListFragment$MessageListActivityListener listener) {
        this.listener = listener;
    }

    public void run() {
        listener.fragment.reloadMessages();
    }
}
