package com.melletix.k9.activity.dashboard;

import static com.melletix.k9.activity.exchange.ExchangeServer.drawer;
import static org.junit.Assert.assertTrue;

import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.exchange.calendar.FullMonthCalendarFragment;
import com.melletix.k9.activity.exchange.contacts.ContactsFragment;
import com.melletix.k9.activity.exchange.notes.NotesFragment;
import com.melletix.k9.activity.exchange.tasks.TasksTabsFragment;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Rule
    public ExchangeServer eas = new ExchangeServer();

    private MessageListActivity activity;

    @Test
    public void drawerOfTheLauncherOpensTheExchangeAccountsCalendarContactsNotesAndTasks() {
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer(activity, R.string.tile_name_calendar) instanceof FullMonthCalendarFragment);
        assertTrue(drawer(activity, R.string.contacts_picker_exchange_contacts) instanceof ContactsFragment);
        assertTrue(drawer(activity, R.string.tile_name_notes) instanceof NotesFragment);
        assertTrue(drawer(activity, R.string.tile_name_tasks) instanceof TasksTabsFragment);
    }
}
