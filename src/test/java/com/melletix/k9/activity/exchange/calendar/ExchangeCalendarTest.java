package com.melletix.k9.activity.exchange.calendar;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.drawer;
import static com.melletix.k9.activity.exchange.ExchangeServer.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.exchange.form.MeetingActionDialog;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasCalendarController;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;
import com.melletix.k9.service.ExchangeCalendarAlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;
import pl.meldetro.stubs.eas.EasServer;

/** The Exchange calendar against the stand-in server, from an account made as the setup makes it. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeCalendarTest {

    private EasServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = new EasServer(0, "alice", "secret", false);
        server.start();
        Preferences preferences = Preferences.getPreferences(K9.app);
        account = preferences.newAccount("alice@example.com");
        account.setStoreUri("eas://alice:secret@127.0.0.1:" + server.getPort());
        account.setTransportUri("eas://alice:secret@127.0.0.1:" + server.getPort());
        account.setIdentityName(new NameAndSurname("Alice", null));
        preferences.saveAccount(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the calendar's "check" menu item does: lists the folders, then syncs the calendar. */
    private void sync() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        ActionsListener listener = new ActionsListener() {
            @Override
            public void onFinished() {
                done.countDown();
            }
        };
        EasCalendarController controller = K9.app.getEasCalendarController(account);
        controller.addListener(listener);
        K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, controller);
        controller.synchronizeAllFolders(new ActionsListener() {
        });
        await(() -> done.getCount() == 0);
        controller.removeListener(listener);
    }

    private long noon() {
        Time noon = new Time();
        noon.set(System.currentTimeMillis());
        noon.hour = 12;
        noon.minute = 0;
        noon.second = 0;
        return noon.toMillis(true);
    }

    private EditCalendarActivity edit(Intent intent) {
        EditCalendarActivity edit = Robolectric.buildActivity(EditCalendarActivity.class,
                intent.putExtra("account", account.getUuid())).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    private static View tab(EditCalendarActivity edit, int position) {
        return ((EditCalendarFragment) edit.tabsAdapter.getItem(position)).getView();
    }

    /** The event tab's row of the field with that label. */
    private static View row(EditCalendarActivity edit, int label) {
        ArrayList<View> labels = new ArrayList<View>();
        tab(edit, 0).findViewsWithText(labels, edit.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return (View) labels.get(0).getParent();
    }

    /** Long-presses the event selected first in the day view and picks the item of its context menu. */
    private static void contextMenu(DayCalendarView day, int item) {
        day.selectedEvent = day.events.get(0);
        day.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(day.getContext().getString(item))) {
                Shadows.shadowOf(menu).clickOnItem(i);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object shown(MessageListActivity list) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    @Test
    public void eventsSyncedFromTheServerShowInTheMonthDayAndAgendaViews() throws Exception {
        long start = noon();
        server.addEvent("Standup", start, start + 3600000L, 0, null);
        sync();

        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.createCalendarIntent(K9.app, account.getUuid())).setup().get();
        FullMonthCalendarFragment month = (FullMonthCalendarFragment) shown(list);
        final List<String> drawn = new ArrayList<String>();
        Canvas recorder = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(CharSequence text, int from, int to, float x, float y, Paint paint) {
                drawn.add(text.subSequence(from, to).toString());
            }
        };
        await(() -> {
            for (int i = 0; i < month.listView.getChildCount(); i++) {
                month.listView.getChildAt(i).draw(recorder);
            }
            return drawn.contains("Standup");
        });
        assertTrue(drawn.contains("Standup"));

        MessageListActivity.openCalendarView(list, account, start, CalendarState.DAY_VIEW);
        DayCalendarView day = (DayCalendarView) ((DayCalendarFragment) shown(list)).viewSwitcher.getCurrentView();
        await(() -> !day.events.isEmpty());
        assertEquals("Standup", day.events.get(0).title);

        MessageListActivity.openCalendarView(list, account, start, CalendarState.AGENDA_VIEW);
        AgendaView agenda = (AgendaView) ((ViewGroup) ((AgendaFragment) shown(list)).getView()).getChildAt(0);
        await(() -> agenda.getAdapter() != null && agenda.getAdapter().getCount() > 2);
        assertEquals("Standup", ((AgendaWindowAdapter) agenda.getAdapter()).getAgendaItemByPosition(1).title);
    }

    @Test
    public void newEventWithAnAttendeeAndAWeeklyRecurrenceReachesTheServer() throws Exception {
        sync();
        long start = noon() + 2 * 3600000L;
        EditCalendarActivity edit = edit(new Intent(K9.app, EditCalendarActivity.class)
                .putExtra("event_start_millis", start).putExtra("event_end_millis", start + 3600000L));
        // 14:00 in the 12-hour clock the device is set to
        assertEquals("02:00 PM", ((TextView) tab(edit, 0).findViewById(R.id.exchange_calendar_form_from_time)).getText().toString());
        ((EditText) row(edit, R.string.exchange_calendar_event_tab_subject).findViewById(R.id.exchange_contact_edit_value_field)).setText("Planning");
        ((EditText) tab(edit, 1).findViewById(R.id.exchange_calendar_form_attendee_add_name)).setText("\"Bob\", <bob@example.com>");
        tab(edit, 1).findViewById(R.id.exchange_calendar_form_attendee_add_button).performClick();
        ((Spinner) tab(edit, 2).findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        edit.onOptionsItemSelected(new ActionMenuItem(edit, 0, 1002, 0, 0, "save"));
        ArrayList<View> send = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(send, edit.getString(R.string.send_action), View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();

        await(() -> server.value("Calendar", "Planning", 283, 284) != null);
        // weekly, with the attendee as written in the form
        assertEquals("1", server.value("Calendar", "Planning", 283, 284));
        assertEquals("bob@example.com", server.value("Calendar", "Planning", 263, 264, 265));
        // and the invitation goes to the attendee
        await(() -> server.value("Sent Items", "Planning", 150) != null);
        assertTrue(server.value("Sent Items", "Planning", 150).contains("bob@example.com"));
        // with its time in the 24-hour clock (the text is quoted-printable)
        assertTrue(server.value("Sent Items", "Planning", 1098, 1099).replaceAll("=\r?\n", "").contains(" 14:00 - "));
    }

    @Test
    public void acceptingAMeetingRequestSendsTheReplyToTheOrganizer() throws Exception {
        long start = noon();
        server.addEvent("Review", start, start + 3600000L, 0, "bob@example.com");
        sync();
        long id = CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).get(0).getCalendarId();
        EditCalendarActivity edit = edit(new Intent(K9.app, EditCalendarActivity.class).putExtra("calendar_id", id));

        draw(edit);
        Taps.tap(tab(edit, 0).findViewById(R.id.exchange_calendar_form_meeting_response_button));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                edit.getResources().getStringArray(R.array.exchange_calendar_meeting_responses)[0]);

        await(() -> server.value("Sent Items", "Accepted: Review", 150) != null);
        assertTrue(server.value("Sent Items", "Accepted: Review", 150).contains("bob@example.com"));
        // its times are given in UTC
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sent = server.value("Sent Items", "Accepted: Review", 1098, 1099).replaceAll("=\r?\n", "");
        assertTrue(sent, sent.contains("DTSTART:" + utc.format(new Date(start)) + "\r\n"));
        // the answered request leaves the calendar, here and on the server
        await(() -> server.value("Calendar", "Review", 294) == null);
        assertEquals(null, server.value("Calendar", "Review", 294));
        assertTrue(CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).isEmpty());
    }

    @Test
    public void theReminderOfASyncedEventFiresItsAlarm() throws Exception {
        long start = System.currentTimeMillis() + 2 * 3600000L;
        server.addEvent("Dentist", start, start + 3600000L, 15, null);
        sync();

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) K9.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start / 1000 * 1000 - 15 * 60000L, alarm.getTriggerAtMs());
        Shadows.shadowOf(K9.app).clearStartedServices();
        alarms.fireAlarm(alarm);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent started = Shadows.shadowOf(K9.app).getNextStartedService();
        Robolectric.buildService(ExchangeCalendarAlarmService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) K9.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Dentist", Shadows.shadowOf(shown).getContentTitle());
    }

    /** Draws the screen, as the device does between touches: scrolls and animations move on only then. */
    private static void draw(EditCalendarActivity edit) {
        View screen = edit.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a new daily meeting from start, of two occurrences, with a reminder 15 minutes before. */
    private void saveDailyMeeting(String subject, long start) {
        EditCalendarActivity edit = edit(new Intent(K9.app, EditCalendarActivity.class)
                .putExtra("event_start_millis", start).putExtra("event_end_millis", start + 3600000L));
        ((EditText) row(edit, R.string.exchange_calendar_event_tab_subject).findViewById(R.id.exchange_contact_edit_value_field)).setText(subject);
        // 15 minutes
        ((Spinner) row(edit, R.string.exchange_calendar_event_tab_reminder).findViewById(R.id.exchange_contact_edit_value_field_combobox)).setSelection(3);
        ((Spinner) tab(edit, 2).findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(1);
        // the recurrence tab in the action bar, the one view that reads just its title
        ArrayList<View> views = new ArrayList<View>();
        String title = edit.getString(R.string.exchange_calendar_recurrence_tab_title);
        edit.getWindow().getDecorView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !((TextView) view).getText().toString().equals(title));
        draw(edit);
        Taps.tap(views.get(0));
        // the pager scrolls to it as the screen is drawn
        draw(edit);
        View occurrences = tab(edit, 2).findViewById(R.id.exchange_calendar_form_recurrence_time_occurrences);
        Taps.tap(occurrences.findViewById(R.id.exchange_contact_edit_field_radio));
        ((EditText) occurrences.findViewById(R.id.exchange_contact_edit_value_field)).setText("2");
        edit.onOptionsItemSelected(new ActionMenuItem(edit, 0, 1002, 0, 0, "save"));
    }

    @Test
    public void aDailySeriesRemindsFromItsFirstOccurrenceAndNotAfterItsLast() throws Exception {
        sync();
        long start = System.currentTimeMillis() / 60000 * 60000 + 2 * 3600000L;
        // ended three days ago
        saveDailyMeeting("Course", start - 5 * 86400000L);
        saveDailyMeeting("Standup", start);

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) K9.app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(start - 15 * 60000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aNewEventLeftWithReminderNoneHasNoReminder() throws Exception {
        sync();
        long start = System.currentTimeMillis() / 60000 * 60000 + 2 * 3600000L;
        EditCalendarActivity edit = edit(new Intent(K9.app, EditCalendarActivity.class)
                .putExtra("event_start_millis", start).putExtra("event_end_millis", start + 3600000L));
        ((EditText) row(edit, R.string.exchange_calendar_event_tab_subject).findViewById(R.id.exchange_contact_edit_value_field)).setText("Lunch");
        draw(edit);
        Taps.tap(edit.findViewById(1002));

        await(() -> server.value("Calendar", "Lunch", 294) != null);
        assertEquals(null, server.value("Calendar", "Lunch", 292));
        assertTrue(Shadows.shadowOf((AlarmManager) K9.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void dayViewContextMenuEditsAndDeletesTheEvent() throws Exception {
        long start = noon();
        server.addEvent("Standup", start, start + 3600000L, 0, null);
        sync();
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        drawer(list, R.string.tile_name_calendar);
        MessageListActivity.openCalendarView(list, account, start, CalendarState.DAY_VIEW);
        DayCalendarView day = (DayCalendarView) ((DayCalendarFragment) shown(list)).viewSwitcher.getCurrentView();
        await(() -> !day.events.isEmpty());
        long id = day.events.get(0).calenarId;

        // Edit event opens the editor on the event
        contextMenu(day, R.string.calendar_menu_edit_event);
        Intent edit = Shadows.shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(EditCalendarActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(id, edit.getLongExtra("event", -1));

        // Delete event deletes it on the server, here and from the day shown
        contextMenu(day, R.string.calendar_menu_delete_event);
        await(() -> server.value("Calendar", "Standup", 294) == null);
        assertTrue(CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).isEmpty());
        await(() -> day.events.isEmpty());
    }

    /** Opens the day view of the day of millis from the calendar's list; the view once its events are loaded. */
    private DayCalendarView dayView(MessageListActivity list, long millis) throws Exception {
        MessageListActivity.openCalendarView(list, account, millis, CalendarState.DAY_VIEW);
        DayCalendarView day = (DayCalendarView) ((DayCalendarFragment) shown(list)).viewSwitcher.getCurrentView();
        await(() -> day.loadedFirstJulianDay == day.firstJulianDay);
        return day;
    }

    @Test
    public void aDailySeriesShowsOnItsLaterDaysAndLosesTheOccurrenceDeletedInTheEditor() throws Exception {
        long start = noon();
        long day = 86400000L;
        // five days from today, made by the account's own address
        server.put(8, 294, "Course", 295, EasUtils.formatCompactDate(new Date(start)),
                274, EasUtils.formatCompactDate(new Date(start + 3600000L)), 281, "alice@example.com",
                283, new Object[] {284, "0", 286, "5", 287, "1"});
        sync();
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        drawer(list, R.string.tile_name_calendar);
        DayCalendarView third = dayView(list, start + 2 * day);
        assertEquals(1, third.events.size());
        assertEquals("Course", third.events.get(0).title);

        // Edit event, this occurrence only, and the editor's Delete of this one
        contextMenu(third, R.string.calendar_menu_edit_event);
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getString(R.string.exchange_calendar_item_update_one));
        EditCalendarActivity edit = edit(Shadows.shadowOf(list).getNextStartedActivityForResult().intent);
        draw(edit);
        Taps.tap(edit.findViewById(1001));
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(R.string.exchange_calendar_item_delete_one));
        // the server gets the series with that day's occurrence deleted
        await(() -> "1".equals(server.value("Calendar", "Course", 276, 275, 277)));
        assertEquals(EasUtils.formatCompactDate(new Date(start + 2 * day)), server.value("Calendar", "Course", 276, 275, 278));

        assertTrue(dayView(list, start + 2 * day).events.isEmpty());
        assertEquals("Course", dayView(list, start + 3 * day).events.get(0).title);
    }

    /** Taps the time of the event tab's field and sets the hour in the time picker it opens. */
    private static void pickTime(EditCalendarActivity edit, int field, int hour) {
        draw(edit);
        Taps.tap(tab(edit, 0).findViewById(field));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        Taps.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** On a phone's screen, which shows the form's times. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void timesPickedInTheEditorReachTheServer() throws Exception {
        long start = noon() - 2 * 3600000L;
        server.addEvent("Standup", start, start + 3600000L, 0, null);
        sync();
        long id = CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).get(0).getCalendarId();
        EditCalendarActivity edit = edit(new Intent(K9.app, EditCalendarActivity.class).putExtra("calendar_id", id));

        // 10:00-11:00 becomes 15:00-16:00
        pickTime(edit, R.id.exchange_calendar_form_from_time, 15);
        pickTime(edit, R.id.exchange_calendar_form_to_time, 16);
        assertEquals("03:00 PM", ((TextView) tab(edit, 0).findViewById(R.id.exchange_calendar_form_from_time)).getText().toString());
        draw(edit);
        Taps.tap(edit.findViewById(1002));

        // the save stamps the event anew
        await(() -> !EasUtils.formatCompactDate(new Date(start)).equals(server.value("Calendar", "Standup", 273)));
        assertEquals(EasUtils.formatCompactDate(new Date(start + 5 * 3600000L)), server.value("Calendar", "Standup", 295));
        assertEquals(EasUtils.formatCompactDate(new Date(start + 6 * 3600000L)), server.value("Calendar", "Standup", 274));
    }

    @Test
    public void monthsDayItemOpensTodayAfterScrolling() throws Exception {
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        FullMonthCalendarFragment month = (FullMonthCalendarFragment) drawer(list, R.string.tile_name_calendar);
        String thisMonth = month.monthName.getText().toString();
        month.listView.setSelection(month.listView.getFirstVisiblePosition() + 10);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(thisMonth, month.monthName.getText().toString());

        month.onOptionsItemSelected(new ActionMenuItem(list, 0, R.id.calendar_day, 0, 0, "Day"));
        Time shown = new Time();
        shown.set(((DayCalendarFragment) shown(list)).getCurrentTime());
        Time today = new Time();
        today.set(System.currentTimeMillis());
        assertEquals(today.format("%Y-%m-%d"), shown.format("%Y-%m-%d"));
    }

    /** The agenda, reached by the calendar's menu, shows that menu: Day, Week and Month open those views and Check calendar syncs. */
    @Test
    public void agendasMenuOpensTheOtherViewsAndChecksTheCalendar() throws Exception {
        long start = noon();
        server.addEvent("Standup", start, start + 3600000L, 0, null);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        drawer(list, R.string.tile_name_calendar);
        Shadows.shadowOf(list).clickMenuItem(R.id.calendar_agenda);
        assertTrue(shown(list) instanceof AgendaFragment);
        assertTrue(menu(list).containsAll(Arrays.asList(R.id.check_calendar, R.id.calendar_day, R.id.calendar_week, R.id.calendar_month)));

        assertTrue(CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).isEmpty());
        Shadows.shadowOf(list).clickMenuItem(R.id.check_calendar);
        await(() -> !CalendarDbManager.getCalendars(account.getLocalCalendarStore().getDatabase()).isEmpty());

        for (int item : new int[] {R.id.calendar_day, R.id.calendar_week, R.id.calendar_month}) {
            Shadows.shadowOf(list).clickMenuItem(R.id.calendar_agenda);
            assertTrue(shown(list) instanceof AgendaFragment);
            Shadows.shadowOf(list).clickMenuItem(item);
            Object view = shown(list);
            if (item == R.id.calendar_month) {
                assertTrue(view instanceof FullMonthCalendarFragment);
            } else {
                // the day view of one day or of seven
                assertEquals(item == R.id.calendar_day ? 1 : 7, ((DayCalendarView) ((DayCalendarFragment) view).viewSwitcher.getCurrentView()).numDays);
            }
        }
    }
}
