/*
 * Swipe filter for the contextual undo list: every row can be swiped except the one just after the
 * adapter's sync separator position.
 */
package com.melletix.k9.activity.messagelist;

import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;

class MessageListFragment$11 implements ContextualUndoAdapter.SwipeFilter {
    final MessageListFragment fragment;

    MessageListFragment$11(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public boolean isSwipeable(int i) {
        // Example: a separator at 4 blocks row 5; a separator of -1 blocks row 0.
        return i != this.fragment.adapter.getSyncSeparatorPosition() + 1;
    }
}
