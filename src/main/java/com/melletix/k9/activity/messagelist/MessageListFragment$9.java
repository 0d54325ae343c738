package com.melletix.k9.activity.messagelist;

import android.widget.Toast;

import com.melletix.k9.K9;
import com.melletix.k9.activity.MessageInfoHolder;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;

import java.util.Collections;

import pl.meldetro.securemail.R;

class MessageListFragment$9 implements ContextualUndoAdapter.DeleteItemCallback {
    final MessageListFragment fragment;

    MessageListFragment$9(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void deleteItem(int i) {
        // Null items are skipped; any other item is assumed to be a MessageInfoHolder. The deleted
        // toast appears only if deleteMessages returns true.
        Object item = this.fragment.adapter.getItem(i);
        if (item != null && this.fragment.deleteMessages(Collections.singletonList((MessageInfoHolder) item))) {
            Toast.makeText(K9.app, R.string.contextual_delted, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void archiveItem(int i) {
        Object item = this.fragment.adapter.getItem(i);
        // Same as deleteItem, but for archiving through archiveMessages.
        if (item != null && this.fragment.archiveMessages(Collections.singletonList((MessageInfoHolder) item))) {
            Toast.makeText(K9.app, R.string.contextual_archived, Toast.LENGTH_LONG).show();
        }
    }
}
