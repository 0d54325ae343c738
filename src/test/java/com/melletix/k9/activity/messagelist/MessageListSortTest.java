package com.melletix.k9.activity.messagelist;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.SortingController;
import com.melletix.k9.activity.SortingController.SortType;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListSortTest {

    @Test
    public void eachSortOrderReordersTheList() throws Exception {
        MessageListFragment fragment = new MessageListFragment();
        fragment.listView = new ListView(RuntimeEnvironment.getApplication());
        MessageListFragment$MessageListAdapter adapter = new MessageListFragment$MessageListAdapter(fragment);
        adapter.getMessages().add(holder("beta", "Carol", 1, true, true));
        adapter.getMessages().add(holder("alpha", "Bob", 3, false, true));
        adapter.getMessages().add(holder("gamma", "Alice", 2, false, false));
        SortingController sorting = new SortingController(RuntimeEnvironment.getApplication(), null, adapter);

        sorting.setSortType(SortType.SORT_SUBJECT);
        assertOrder(adapter, "alpha", "beta", "gamma");
        sorting.toggleOrder();
        assertOrder(adapter, "gamma", "beta", "alpha");
        sorting.setSortType(SortType.SORT_SENDER);
        assertOrder(adapter, "gamma", "alpha", "beta");
        sorting.setSortType(SortType.SORT_FLAGGED);
        assertOrder(adapter, "beta", "alpha", "gamma");
        sorting.setSortType(SortType.SORT_UNREAD);
        assertOrder(adapter, "gamma", "alpha", "beta");
        sorting.close();
        assertOrder(adapter, "alpha", "gamma", "beta");
    }

    private static MessageInfoHolder holder(String subject, String sender, int day, boolean flagged, boolean read)
            throws Exception {
        MimeMessage message = new MimeMessage();
        message.setSubject(subject);
        message.setFrom(new Address(sender.toLowerCase() + "@example.com", sender));
        MessageInfoHolder holder = new MessageInfoHolder();
        holder.message = message;
        holder.date = new Date(day * 86400000L);
        holder.flagged = flagged;
        holder.read = read;
        return holder;
    }

    private static void assertOrder(MessageListFragment$MessageListAdapter adapter, String... subjects) {
        List<String> actual = new ArrayList<String>();
        for (MessageInfoHolder holder : adapter.getMessages()) {
            actual.add(holder.message.getSubject());
        }
        assertEquals(Arrays.asList(subjects), actual);
    }
}
