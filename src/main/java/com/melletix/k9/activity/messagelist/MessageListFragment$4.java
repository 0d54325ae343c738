/*
 * Click listener that runs the check-mail menu action through onOptionsItemSelected and ignores
 * clicks while the fragment's refreshing flag is set.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;

class MessageListFragment$4 implements View.OnClickListener {
    final MessageListFragment fragment;

    MessageListFragment$4(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onClick(View view) {
        if (!this.fragment.refreshing) {
            this.fragment.onOptionsItemSelected(this.fragment.checkMailItem);
        }
    }
}
