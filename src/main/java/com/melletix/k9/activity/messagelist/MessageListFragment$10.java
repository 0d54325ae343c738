package com.melletix.k9.activity.messagelist;

import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;

import pl.meldetro.securemail.R;

/**
 * Supplies two label strings: getDeletedText() returns the deleted text and getArchivedText() returns the archived text.
 */
class MessageListFragment$10 implements ContextualUndoAdapter.UndoTextProvider {
    final MessageListFragment fragment;

    MessageListFragment$10(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public String getDeletedText() {
        return this.fragment.getString(R.string.contextual_delted);
    }

    @Override
    public String getArchivedText() {
        return this.fragment.getString(R.string.contextual_archived);
    }
}
