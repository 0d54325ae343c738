/*
 * Click handler for the login-failure panel. While the fragment is still attached to an activity,
 * it opens SettingsActivity on the account's incoming settings, naming the account by its UUID.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;

import com.melletix.k9.Account;
import com.melletix.k9.activity.setup.SettingsActivity;
import com.melletix.k9.activity.setup.SetupListener;

class MessageListFragment$MessageListActivityListener$1 implements View.OnClickListener {
    final MessageListFragment$MessageListActivityListener listener;
    final Account account;

    MessageListFragment$MessageListActivityListener$1(MessageListFragment$MessageListActivityListener listener, Account account) {
        this.listener = listener;
        this.account = account;
    }

    public void onClick(View v) {
        // getActivity returns null after the fragment is detached, so the click does nothing at
        // that point.
        if (listener.fragment.getActivity() != null) {
            SettingsActivity.startSettings(listener.fragment.getActivity(),account.getUuid(), SetupListener.TransactionType.INCOMING);
        }
    }
}
