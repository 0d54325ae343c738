package com.melletix.k9.activity.dashboard;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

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

import java.util.ArrayList;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Rule
    public ExchangeServer eas = new ExchangeServer();

    private MessageListActivity activity;

    private Fragment tap(int name) {
        activity.menuDrawer.openMenu();
        ArrayList<View> found = new ArrayList<View>();
        activity.findViewById(R.id.message_list_dashboard_fragment)
                .findViewsWithText(found, activity.getString(name), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    @Test
    public void drawerOfTheLauncherOpensTheExchangeAccountsCalendarContactsNotesAndTasks() {
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(tap(R.string.tile_name_calendar) instanceof FullMonthCalendarFragment);
        assertTrue(tap(R.string.contacts_picker_exchange_contacts) instanceof ContactsFragment);
        assertTrue(tap(R.string.tile_name_notes) instanceof NotesFragment);
        assertTrue(tap(R.string.tile_name_tasks) instanceof TasksTabsFragment);
    }
}
