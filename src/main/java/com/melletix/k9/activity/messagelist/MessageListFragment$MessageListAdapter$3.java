/*
 * Re-sorts the whole message list with the sorting controller's current comparator under the
 * adapter lock, then notifies the list view so rows redraw in the new order.
 */
package com.melletix.k9.activity.messagelist;

import java.util.Collections;

class MessageListFragment$MessageListAdapter$3 implements Runnable {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$3(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        synchronized (adapter.lock) {
            Collections.sort(adapter.messages, adapter.fragment.sortingController.getComparator());
        }

        adapter.notifyDataSetChanged();
    }
}
