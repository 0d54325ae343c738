/*
 * Click listener bound to one MessageListFragment; each click opens the license management screen,
 * started from the fragment's current activity.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;

import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;

class MessageListFragment$1 implements View.OnClickListener {
    final MessageListFragment fragment;

    MessageListFragment$1(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onClick(View view) {
        MSMLicenseManagementActivity.start(this.fragment.getActivity());
    }
}
