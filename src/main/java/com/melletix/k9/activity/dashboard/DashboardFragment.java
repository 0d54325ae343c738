package com.melletix.k9.activity.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.calendar.CalendarState;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;

import pl.meldetro.securemail.R;

/**
 * The drawer's menu: the unread messages of every account's inbox, each account's folders, and for
 * each Exchange account its calendar, contacts, notes and tasks. Tapping the count expands it to one
 * line per account; back collapses it again.
 */
public class DashboardFragment extends SherlockFragment {

    private TextView view;
    private LinearLayout folders;
    private boolean expanded;

    /**
     * Every view, unified or one account's, gets the dashboard in its drawer.
     */
    public static void addToContainer(FragmentManager manager, FragmentTransaction transaction, int containerId,
            Account account) {
        if (manager.findFragmentById(containerId) == null) {
            transaction.add(containerId, new DashboardFragment());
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
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        view = new TextView(getActivity());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        layout.addView(view);
        folders = new LinearLayout(getActivity());
        folders.setOrientation(LinearLayout.VERTICAL);
        layout.addView(folders);
        for (final Account account : Preferences.getPreferences(getActivity()).getAccounts()) {
            if (!account.supportsEas()) {
                continue;
            }
            addEntry(layout, account, R.string.tile_name_calendar);
            addEntry(layout, account, R.string.contacts_picker_exchange_contacts);
            addEntry(layout, account, R.string.tile_name_notes);
            addEntry(layout, account, R.string.tile_name_tasks);
        }
        return layout;
    }

    private void addEntry(LinearLayout layout, final Account account, final int name) {
        TextView entry = new TextView(getActivity());
        entry.setText(getString(name) + ": " + account.getDescription());
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (name == R.string.tile_name_calendar) {
                    MessageListActivity.openCalendarView(getActivity(), account, System.currentTimeMillis(),
                            CalendarState.MONTH_VIEW);
                } else if (name == R.string.contacts_picker_exchange_contacts) {
                    MessageListActivity.openContactsView(getActivity(), account);
                } else if (name == R.string.tile_name_notes) {
                    MessageListActivity.openNotesView(getActivity(), account);
                } else {
                    MessageListActivity.openTasksView(getActivity(), account);
                }
            }
        });
        layout.addView(entry);
    }

    @Override
    public void onResume() {
        super.onResume();
        setExpanded(expanded);
        listFolders();
    }

    /**
     * One line a folder of each account, as the local store has them now; a tap opens that
     * folder's list.
     */
    private void listFolders() {
        folders.removeAllViews();
        for (final Account account : Preferences.getPreferences(getActivity()).getAccounts()) {
            try {
                for (final Folder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                    TextView entry = new TextView(getActivity());
                    entry.setText(folder.getName() + ": " + account.getDescription());
                    entry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageListActivity.startFolder(getActivity(), account, folder.getName());
                        }
                    });
                    folders.addView(entry);
                }
            } catch (MessagingException e) {
                MLog.error(MLog.getTag(DashboardFragment.class), "Couldn't list folders: " + e.getMessage());
            }
        }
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
            return Math.max(0, account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount());
        } catch (MessagingException e) {
            MLog.error(MLog.getTag(DashboardFragment.class), "Couldn't get unread count: " + e.getMessage());
            return 0;
        }
    }
}
