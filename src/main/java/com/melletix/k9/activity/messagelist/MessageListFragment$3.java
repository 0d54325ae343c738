/*
 * Pull-to-refresh listener that, when a network connection exists, syncs the inbox of every
 * configured account; otherwise it shows a no-connection toast and ends the refresh.
 */
package com.melletix.k9.activity.messagelist;

import android.widget.ListView;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.Utils;

class MessageListFragment$3 implements PullToRefreshBase.OnRefreshListener<ListView> {
    final MessageListFragment fragment;

    MessageListFragment$3(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Connectivity is checked once, before the loop. Each account's inbox is synced; with no
        // accounts nothing is synced, and onRefreshComplete() is not called.
        if (Utils.isNetworkConnected(this.fragment.getActivity())) {
            for (Account account : Preferences.getPreferences(K9.app).getAccounts()) {
                // Each account's own inbox folder name is passed, so accounts whose inboxes are
                // named differently are each checked.
                this.fragment.checkMailForAccount(account, account.getInboxFolderName());
            }
            return;
        }
        Toast.makeText(this.fragment.getActivity(), R.string.error_no_connection, Toast.LENGTH_SHORT).show();
        // Ends the pull indicator's refreshing state, because no sync was started that could end
        // it.
        this.fragment.pullToRefreshList.onRefreshComplete();
    }
}
