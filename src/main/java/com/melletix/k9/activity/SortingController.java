package com.melletix.k9.activity;

import android.content.Context;

import com.melletix.k9.activity.messagelist.MessageListFragment$MessageListAdapter;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.Address;
import com.melletix.k9.view.SortPanel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * Keeps the order of a message list: unread first when that is set, then the sort type and its
 * direction. Each change re-sorts the adapter's messages and shows the order in the sort panel.
 * Ties are broken newest first.
 */
public class SortingController {

    public enum SortType {
        SORT_DATE_EXTENDED(R.string.sort_by_date, false),
        SORT_SUBJECT(R.string.sort_by_subject, true),
        SORT_SENDER(R.string.sort_by_sender, true),
        SORT_FLAGGED(R.string.sort_by_flag, true),
        SORT_ATTACHMENT(R.string.sort_by_attach, true),
        SORT_UNREAD(R.string.sort_by, true);

        private final int toast;
        private final boolean defaultAscending;

        SortType(int toast, boolean defaultAscending) {
            this.toast = toast;
            this.defaultAscending = defaultAscending;
        }

        public int getToast(boolean ascending) {
            return toast;
        }
    }

    private final Context context;
    private final SortPanel sortPanel;
    private final MessageListFragment$MessageListAdapter adapter;
    private SortType sortType = SortType.SORT_DATE_EXTENDED;
    private boolean ascending = SortType.SORT_DATE_EXTENDED.defaultAscending;

    public SortingController(Context context, SortPanel sortPanel, MessageListFragment$MessageListAdapter adapter) {
        this.context = context;
        this.sortPanel = sortPanel;
        this.adapter = adapter;
        if (sortPanel != null) {
            sortPanel.setSortingController(this);
        }
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        this.ascending = sortType.defaultAscending;
        sort();
        if (sortPanel != null) {
            sortPanel.updateSortLabel(sortType, ascending);
        }
    }

    public void toggleOrder() {
        ascending = !ascending;
        sort();
    }

    /**
     * Goes back to the default order, newest first.
     */
    public void close() {
        sortType = SortType.SORT_DATE_EXTENDED;
        ascending = sortType.defaultAscending;
        sort();
    }

    /**
     * The sync separator marks the cutoff date, which only has one place when newest come first.
     */
    public boolean isSyncSupported() {
        return sortType == SortType.SORT_DATE_EXTENDED && !ascending;
    }

    private void sort() {
        List<MessageInfoHolder> messages = adapter.getMessages();
        Collections.sort(messages, getComparator());
        adapter.notifyListChanged();
    }

    public Comparator<MessageInfoHolder> getComparator() {
        final SortType type = sortType;
        final int direction = ascending ? 1 : -1;
        final boolean unreadFirst = SettingsUtils.isUnreadFirst(context);
        return new Comparator<MessageInfoHolder>() {
            @Override
            public int compare(MessageInfoHolder a, MessageInfoHolder b) {
                int result = unreadFirst ? first(!a.read, !b.read) : 0;
                if (result == 0) {
                    result = direction * compareBy(type, a, b);
                }
                if (result == 0 && type != SortType.SORT_DATE_EXTENDED) {
                    result = -compareDates(a.date, b.date);
                }
                return result;
            }
        };
    }

    private static int compareBy(SortType type, MessageInfoHolder a, MessageInfoHolder b) {
        switch (type) {
            case SORT_SUBJECT:
                return text(a.message.getSubject()).compareToIgnoreCase(text(b.message.getSubject()));
            case SORT_SENDER:
                return sender(a).compareToIgnoreCase(sender(b));
            case SORT_FLAGGED:
                return first(a.flagged, b.flagged);
            case SORT_ATTACHMENT:
                return first(a.hasAttachments, b.hasAttachments);
            case SORT_UNREAD:
                return first(!a.read, !b.read);
            default:
                return compareDates(a.date, b.date);
        }
    }

    /**
     * The holder whose value is true comes first.
     */
    private static int first(boolean a, boolean b) {
        return a == b ? 0 : (a ? -1 : 1);
    }

    private static int compareDates(Date a, Date b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    private static String sender(MessageInfoHolder holder) {
        Address[] from = holder.message.getFrom();
        if (from == null || from.length == 0) {
            return "";
        }
        return text(from[0].getPersonal() != null ? from[0].getPersonal() : from[0].getAddress());
    }

    private static String text(String s) {
        return s == null ? "" : s.trim();
    }
}
