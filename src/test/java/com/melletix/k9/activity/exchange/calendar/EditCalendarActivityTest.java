package com.melletix.k9.activity.exchange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.form.MultichoiceDialogActivity;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

@RunWith(RobolectricTestRunner.class)
public class EditCalendarActivityTest {

    private Account account;
    private EditCalendarActivity activity;

    @Before
    public void openNewEvent() {
        Preferences preferences = Preferences.getPreferences(K9.app);
        account = preferences.newAccount("alice@example.com");
        account.setStoreUri("eas://alice:secret@127.0.0.1:1");
        account.setCalendarFolderName("Calendar");
        account.setIdentityName(new NameAndSurname("Alice", "Smith"));
        preferences.saveAccount(account);

        Intent intent = new Intent(K9.app, EditCalendarActivity.class)
                .putExtra("account", account.getUuid())
                .putExtra("event_start_millis", 1_800_000_000_000L)
                .putExtra("event_end_millis", 1_800_003_600_000L);
        activity = Robolectric.buildActivity(EditCalendarActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** The text field under the label the form gives it, in the tab at that position. */
    private EditText field(int tab, int label) {
        View tabView = ((EditCalendarFragment) activity.tabsAdapter.getItem(tab)).getView();
        ArrayList<View> labels = new ArrayList<View>();
        tabView.findViewsWithText(labels, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return (EditText) ((View) labels.get(0).getParent()).findViewById(R.id.exchange_contact_edit_value_field);
    }

    @Test
    public void newEventIsSavedIntoTheLocalCalendar() throws Exception {
        field(0, R.string.exchange_calendar_event_tab_subject).setText("Planning");
        field(0, R.string.exchange_calendar_event_tab_location).setText("Room 4");

        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, 1002, 0, 0, "save"));

        List<Calendar> stored = CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase());
        assertEquals(1, stored.size());
        assertEquals("Planning", stored.get(0).getSubject());
        assertEquals("Room 4", stored.get(0).getLocation());
        assertEquals(1_800_000_000_000L, stored.get(0).getStartTime().getTime());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openPickersCloseWhenTheScreenIsRecreated() {
        ActivityController<EditCalendarActivity> controller = Robolectric.buildActivity(EditCalendarActivity.class, activity.getIntent()).setup();
        ShadowLooper.idleMainLooper();
        View tab = ((EditCalendarFragment) controller.get().tabsAdapter.getItem(0)).getView();
        tab.findViewById(R.id.exchange_calendar_form_from_date).performClick();
        tab.findViewById(R.id.exchange_calendar_form_from_time).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("exchange_datepicker"));

        controller.recreate();
        ShadowLooper.idleMainLooper();

        assertFalse(controller.get().isFinishing());
        assertNull(controller.get().getFragmentManager().findFragmentByTag("exchange_datepicker"));
        assertNull(controller.get().getFragmentManager().findFragmentByTag("exchange_timepicker"));
    }

    @Test
    public void typedAttendeeIsSplitIntoNameAndAddressAndEmptyTextAddsNone() {
        View tab = ((EditCalendarFragment) activity.tabsAdapter.getItem(1)).getView();
        EditText name = (EditText) tab.findViewById(R.id.exchange_calendar_form_attendee_add_name);
        ((Spinner) tab.findViewById(R.id.exchange_calendar_form_attendee_add_type_value)).setSelection(1);
        ShadowLooper.idleMainLooper();
        name.setText("\"Bob\", <bob@example.com>");
        tab.findViewById(R.id.exchange_calendar_form_attendee_add_button).performClick();
        tab.findViewById(R.id.exchange_calendar_form_attendee_add_button).performClick();

        activity.tabsAdapter.refreshFragments();

        List<Attendee> attendees = activity.getCalendar().getCalendarAttendees();
        assertEquals(1, attendees.size());
        assertEquals("Bob", attendees.get(0).getName());
        assertEquals("bob@example.com", attendees.get(0).getEmail());
        assertEquals(2, attendees.get(0).getAttendeeType().intValue());
        assertEquals(1, activity.getCalendar().getMeetingStatus().intValue());
    }

    @Test
    public void weeklyRecurrenceTakesTheDaysChosenInTheDialog() throws Exception {
        View tab = ((EditCalendarFragment) activity.tabsAdapter.getItem(2)).getView();
        ((Spinner) tab.findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(2);
        ShadowLooper.idleMainLooper();
        tab.findViewById(R.id.exchange_calendar_form_recurrence_pattern_weekly_days)
                .findViewById(R.id.exchange_contact_edit_value_field).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        MultichoiceDialogActivity dialog = Robolectric.buildActivity(MultichoiceDialogActivity.class, request).setup().get();
        assertTrue(dialog.getWindow().isFloating());
        ListView days = (ListView) dialog.findViewById(R.id.exchange_form_multichoice_list_view);
        days.setItemChecked(5, false);
        days.setItemChecked(1, true);
        days.setItemChecked(3, true);
        dialog.findViewById(R.id.ok_button).performClick();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        activity.tabsAdapter.refreshFragments();

        assertEquals(1, activity.getCalendar().getRecurrence().getType().intValue());
        // Monday and Wednesday
        assertEquals(2 | 8, activity.getCalendar().getRecurrence().getDayOfWeek().intValue());
    }

    @Test
    public void monthlyOnAWeekdayPreselectsTheWeekTheEventFallsIn() {
        View tab = ((EditCalendarFragment) activity.tabsAdapter.getItem(2)).getView();
        // "Monthly on a weekday"; the event is on Friday 15 January 2027, the third Friday
        ((Spinner) tab.findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(4);
        ShadowLooper.idleMainLooper();
        activity.tabsAdapter.refreshFragments();

        assertEquals(3, activity.getCalendar().getRecurrence().getWeekOfMonth().intValue());
    }

    @Test
    public void switchingASavedWeeklyRecurrenceToDailyDoesNotCarryItsInterval() throws Exception {
        Calendar saved = new Calendar();
        saved.setSubject("Gym");
        saved.setStartTime(new Date(1_800_000_000_000L));
        saved.setEndTime(new Date(1_800_003_600_000L));
        Recurrence everyThreeWeeks = new Recurrence();
        everyThreeWeeks.setType(1);
        everyThreeWeeks.setInterval(3);
        everyThreeWeeks.setDayOfWeek(32);
        saved.setRecurrence(everyThreeWeeks);
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, saved, false);
        long id = CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).get(0).getCalendarId();
        activity = Robolectric.buildActivity(EditCalendarActivity.class, new Intent(K9.app, EditCalendarActivity.class)
                .putExtra("account", account.getUuid()).putExtra("calendar_id", id)).setup().get();
        ShadowLooper.idleMainLooper();

        View tab = ((EditCalendarFragment) activity.tabsAdapter.getItem(2)).getView();
        // "Daily"
        ((Spinner) tab.findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(1);
        ShadowLooper.idleMainLooper();

        assertEquals("1", ((EditText) tab.findViewById(R.id.exchange_calendar_form_recurrence_pattern_daily)
                .findViewById(R.id.exchange_contact_edit_value_field)).getText().toString());
    }
}
