/*
 * Checkbox listener for a list row. It reads the row position stored in the button's tag and
 * selects or deselects the message at that position through setMessagesSelected.
 */
package com.melletix.k9.activity.messagelist;

import android.widget.CompoundButton;

import com.melletix.k9.activity.MessageInfoHolder;

import java.util.Collections;

class MessageListFragment$MessageListAdapter$8 implements CompoundButton.OnCheckedChangeListener {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$8(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag must be an Integer set when the row was bound; unboxing a null tag throws.
        int position = (Integer) buttonView.getTag();
        adapter.fragment.setMessagesSelected(Collections.singletonList((MessageInfoHolder) adapter.fragment.adapter.getItem(position)), isChecked);
    }
}
