package com.melletix.k9.activity.messagelist;

import com.haarman.listviewanimations.a.a.j;

import pl.meldetro.securemail.R;

/**
 * Supplies two label strings: a() returns the deleted text and b() returns the archived text.
 */
class MessageListFragment$10 implements j {
    final MessageListFragment fragment;

    MessageListFragment$10(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public String a() {
        return this.fragment.getString(R.string.contextual_delted);
    }

    @Override
    public String b() {
        return this.fragment.getString(R.string.contextual_archived);
    }
}
