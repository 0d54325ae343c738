package com.melletix.k9.activity.messagelist;

import android.widget.ListView;
import android.widget.Toast;

import com.melletix.k9.K9;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.Utils;

class MessageListFragment$2 implements PullToRefreshBase.OnRefreshListener<ListView> {
    final MessageListFragment fragment;

    MessageListFragment$2(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Pull-to-refresh for the current folder only. Without a connection nothing syncs; a toast
        // is shown and the list is told the refresh is complete.
        if (Utils.isNetworkConnected(this.fragment.getActivity())) {
            if (this.fragment.account.supportsEas()) {
                // EAS accounts cannot sync their drafts folder, so that pull ends with a toast
                // instead of a sync.
                if (this.fragment.account.getDraftsFolderName().equals(this.fragment.folderName)) {
                    Toast.makeText(K9.app, R.string.cannot_sync_drafts_in_eas, Toast.LENGTH_SHORT).show();
                    this.fragment.pullToRefreshList.onRefreshComplete();
                    return;
                }
            }
            // The sync path returns without calling onRefreshComplete().
            this.fragment.checkMailForAccount(this.fragment.account, this.fragment.folderName);
            return;
        }
        Toast.makeText(this.fragment.getActivity(), R.string.error_no_connection, Toast.LENGTH_SHORT).show();
        this.fragment.pullToRefreshList.onRefreshComplete();
    }
}
