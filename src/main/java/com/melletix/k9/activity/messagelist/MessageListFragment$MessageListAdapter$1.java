/*
 * Removes one holder from the adapter's list. Under the adapter lock it records the holder's index
 * and removes it, then it notifies the list view. If the holder was checked, it lowers the
 * fragment's selection count, and it dispatches a MessageRemovedEvent carrying the old index.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.messagelist.events.MessageRemovedEvent;

class MessageListFragment$MessageListAdapter$1 implements Runnable {
    final MessageListFragment$MessageListAdapter adapter;
    final MessageInfoHolder holder;

    MessageListFragment$MessageListAdapter$1(MessageListFragment$MessageListAdapter adapter, MessageInfoHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        int index;

        synchronized (adapter.lock) {
            // The index is read before removal so the event carries the row's former position. It
            // is -1 if the holder was absent, and the event is still sent.
            index = adapter.messages.indexOf(holder);
            adapter.messages.remove(holder);
        }
        adapter.notifyDataSetChanged();
        if (holder != null) {
            // The count is decremented only while it is above zero, so it never goes negative.
            if (holder.checked && adapter.fragment.selectedCount > 0) {
                adapter.fragment.selectedCount--;
                adapter.fragment.updateBatchSelection();
            }
            adapter.fragment.dispatchMessageEvent(new MessageRemovedEvent(adapter.fragment, holder, index));
        }
    }
}
