/*
 * Inserts one holder into the message list at its sorted position unless containsMessage finds it
 * already present. It then notifies the list view, scrolls to the top if the list was empty, and
 * dispatches a MessageAddedEvent with the insert index.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.messagelist.events.MessageAddedEvent;

import java.util.Collections;

class MessageListFragment$MessageListAdapter$2 implements Runnable {
    final MessageListFragment$MessageListAdapter adapter;
    final MessageInfoHolder holder;

    MessageListFragment$MessageListAdapter$2(MessageListFragment$MessageListAdapter adapter, MessageInfoHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        if (!adapter.containsMessage(holder, adapter.messages)) {
            // The list must already be sorted by this comparator. A missing item yields
            // -(insertion point) - 1; for example, -3 becomes index 2. A non-negative result means
            // an item comparing equal exists, and the holder is inserted at that index.
            int insertIndex = Collections.binarySearch(adapter.messages, holder, adapter.fragment.sortingController.getComparator());

            if (insertIndex < 0) {
                insertIndex = (-insertIndex) - 1;
            }
            boolean empty;
            synchronized (adapter.lock) {
                // Emptiness is read in the same locked block as the insert, so it reflects the
                // list just before this holder was added.
                empty = adapter.messages.isEmpty();
                adapter.messages.add(insertIndex, holder);
            }
            adapter.notifyDataSetChanged();
            if (empty) {
                adapter.fragment.listView.setSelection(0);
            }

            if (holder != null) {
                adapter.fragment.dispatchMessageEvent(new MessageAddedEvent(adapter.fragment, holder, insertIndex));
            }
        }
    }
}
