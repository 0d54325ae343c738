/*
 * Runnable that notifies the adapter held by the fragment that its data changed, so the list
 * redraws.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$MessageListAdapter$6 implements Runnable {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$6(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.fragment.adapter.notifyDataSetChanged();
    }
}
