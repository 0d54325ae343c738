package com.melletix.k9.activity.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;

/**
 * Above the unified inbox: the unread messages of every account's inbox. Tapping it expands it to
 * one line per account; back collapses it again.
 */
public class DashboardFragment extends SherlockFragment {

    private TextView view;
    private boolean expanded;

    /**
     * The unified views (no account) get a dashboard; a single account's list has none.
     */
    public static void addToContainer(FragmentManager manager, FragmentTransaction transaction, int containerId,
            Account account) {
        Fragment present = manager.findFragmentById(containerId);
        if (account == null && present == null) {
            transaction.add(containerId, new DashboardFragment());
        } else if (account != null && present != null) {
            transaction.remove(present);
        }
    }

    /**
     * True when an expanded dashboard was collapsed.
     */
    public static boolean collapseInContainer(FragmentManager manager, int containerId) {
        Fragment fragment = manager.findFragmentById(containerId);
        if (fragment instanceof DashboardFragment && ((DashboardFragment) fragment).expanded) {
            ((DashboardFragment) fragment).setExpanded(false);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setExpanded(expanded);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(getUnreadCount());
        if (expanded) {
            for (Account account : Preferences.getPreferences(getActivity()).getAccounts()) {
                text.append('\n').append(account.getDescription()).append(": ").append(unreadCount(account));
            }
        }
        view.setText(text);
    }

    public int getUnreadCount() {
        int count = 0;
        for (Account account : Preferences.getPreferences(getActivity()).getAccounts()) {
            count += unreadCount(account);
        }
        return count;
    }

    private static int unreadCount(Account account) {
        try {
            return Math.max(0, account.getLocalStore().getFolder(account.getInboxFolderName2()).getUnreadMessageCount());
        } catch (MessagingException e) {
            MLog.error(MLog.getTag(DashboardFragment.class), "Couldn't get unread count: " + e.getMessage());
            return 0;
        }
    }
}
