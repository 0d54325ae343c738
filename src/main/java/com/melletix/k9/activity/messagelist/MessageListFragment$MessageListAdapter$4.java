/*
 * Empties the message list under the adapter lock, then notifies the list view so it shows no
 * rows.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$MessageListAdapter$4 implements Runnable {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$4(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        synchronized (adapter.lock) {
            adapter.messages.clear();
        }
        adapter.notifyDataSetChanged();
    }
}
