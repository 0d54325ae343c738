/*
 * Listener for a row's flag toggle. On every checked-state change it asks the fragment's adapter
 * to toggle the captured item's flagged state, without using isChecked.
 */
package com.melletix.k9.activity.messagelist;

import android.widget.CompoundButton;

import pl.meldetro.contrib.k9.view.MessageListItem;

class MessageListFragment$MessageListAdapter$9 implements CompoundButton.OnCheckedChangeListener {
    final MessageListFragment$MessageListAdapter adapter;
    final MessageListItem item;

    MessageListFragment$MessageListAdapter$9(MessageListFragment$MessageListAdapter adapter, MessageListItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.fragment.adapter.toggleFlagged(item);
    }
}
