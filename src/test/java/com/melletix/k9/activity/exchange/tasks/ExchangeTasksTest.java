/*
 * Robolectric tests for the three-tab tasks list, its editor, reminder alarms and recurring
 * series, run against the stub server with tasks filed under collection 7. The tab indices follow
 * the tests' own comments: 0 is Past, 1 is Current and 2 holds tasks with no due date. openTasks
 * sets `activity` and `tabs`, which list(), editor(), markDone and recurrenceType all read. Due
 * dates are derived from today's start or from the current time with DAY, so a test runs the same
 * on any day.
 */
package com.melletix.k9.activity.exchange.tasks;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.position;
import static com.melletix.k9.activity.exchange.ExchangeServer.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.service.ExchangeTaskAlarmService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTasksTest {

    @Rule
    public ExchangeServer eas = new ExchangeServer();

    /**
     * The trailing L makes the whole product long, so multiples such as 56 * DAY (4,838,400,000
     * ms) do not overflow int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MessageListActivity activity;
    private TasksTabsFragment tabs;

    private void openTasks() {
        MessageListActivity.openTasksView(K9.app, eas.account);
        activity = Robolectric.buildActivity(MessageListActivity.class, shadowOf(K9.app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The fragment under "messageListTag" holds the three task tabs.
        tabs = (TasksTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    private ListView list(int tab) {
        // Each tab's fragment comes from the tabs adapter, and its list has the same id on every
        // tab.
        return (ListView) tabs.tabsAdapter.getItem(tab).getView().findViewById(R.id.tasks_list_view);
    }

    private EditTaskActivity editor() {
        return Robolectric.buildActivity(EditTaskActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    private static EditText subject(EditTaskActivity editor) {
        // The first fragment in the editor's manager is the task tab. Its subject row reuses the
        // contact form's value field id.
        View tab = ((EditTaskFragment) editor.getSupportFragmentManager().getFragments().get(0)).getView();
        ArrayList<View> labels = new ArrayList<View>();
        tab.findViewsWithText(labels, editor.getString(R.string.exchange_task_task_tab_subject), View.FIND_VIEWS_WITH_TEXT);
        return (EditText) ((View) labels.get(0).getParent()).findViewById(R.id.exchange_contact_edit_value_field);
    }

    private static void menu(EditTaskActivity editor, int id) {
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, id, 0, 0, "menu"));
    }

    /** Draws the screen, as the device does between touches. */
    private static void draw(Activity screen) {
        View window = screen.getWindow().getDecorView();
        // Draws the window into a bitmap of its size. A zero-sized window would make createBitmap
        // throw.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void serverTasksAreListedByDateAndTasksAddedEditedAndDeletedHereChangeOnTheServer() throws Exception {
        // Due three days ahead, so it belongs on the Current tab. The task seeded after it has no
        // date and goes to tab 2.
        eas.server.put(7, 608, "Report", 588, EasUtils.formatDate(new Date(System.currentTimeMillis() + 3 * DAY)), 586, "0");
        eas.server.put(7, 608, "Archive", 586, "0");
        openTasks();
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_tasks, 0, 0, "check"));
        await(() -> rows(list(1)).contains("Report") && rows(list(2)).contains("Archive"));

        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_task, 0, 0, "add"));
        EditTaskActivity editor = editor();
        subject(editor).setText("Call Bob");
        menu(editor, 1001);
        await(() -> eas.has(7, 608, "Call Bob"));

        // The editor's result is delivered by hand so the tabs reload and list the new task.
        tabs.onActivityResult(10001, Activity.RESULT_OK, null);
        await(() -> rows(list(2)).contains("Call Bob"));
        // The added task has no due date, so it and the seeded undated task are found on tab 2.
        TasksFragment noDate = (TasksFragment) tabs.tabsAdapter.getItem(2);
        noDate.onItemClick(list(2), null, position(list(2), "Archive"), 0);
        editor = editor();
        subject(editor).setText("Archive 2026");
        menu(editor, 1001);
        await(() -> eas.has(7, 608, "Archive 2026"));

        noDate.onItemClick(list(2), null, position(list(2), "Call Bob"), 0);
        editor = editor();
        menu(editor, 1002);
        await(() -> !eas.has(7, 608, "Call Bob"));
        // Two tasks are left: the one with a due date and the renamed undated one.
        assertEquals(2, eas.server.items(7).size());
        // the delete's reply hands out the key the next change is sent on
        Account app = Preferences.getPreferences(K9.app).getAccount(eas.account.getUuid());
        // The stored push state of the tasks folder must equal the server's current sync key.
        await(() -> eas.server.syncKey(7).equals(app.getLocalTasksStore().getLocalFolder(app.getTasksFolderName()).getPushState()));
    }

    @Test
    public void anEditMadeAfterTheEditorIsRecreatedReachesTheServer() throws Exception {
        eas.server.put(7, 608, "Archive", 586, "0");
        openTasks();
        // the check item shows as the progress view
        draw(activity);
        // The check item shows as the progress view, so it can be tapped only after the draw
        // above.
        Taps.tap(activity.findViewById(R.id.actionbar_pb_linear_layuot));
        await(() -> rows(list(2)).contains("Archive"));
        Taps.tapText(list(2), "Archive");
        // Kept as a controller so the editor can be recreated before it is used.
        ActivityController<EditTaskActivity> controller = Robolectric.buildActivity(EditTaskActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // the device is turned: the editor is made anew and its tabs are restored
        controller.recreate();
        EditTaskActivity editor = controller.get();
        subject(editor).setText("Archive 2026");
        draw(editor);
        Taps.tap(editor.findViewById(1001));
        await(() -> eas.has(7, 608, "Archive 2026"));
    }

    @Test
    public void reminderOfASyncedTaskNotifiesWhenItsAlarmGoesOff() throws Exception {
        long inAnHour = System.currentTimeMillis() + 3600000L;
        // The reminder is set an hour ahead, and the task has no due date.
        eas.server.put(7, 608, "Dentist", 586, "0", 603, "1", 604, EasUtils.formatDate(new Date(inAnHour)));
        openTasks();
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_tasks, 0, 0, "check"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) K9.app.getSystemService(Context.ALARM_SERVICE));
        await(() -> rows(list(2)).contains("Dentist"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Whole seconds are compared, so sub-second differences between the seeded time and the
        // scheduled trigger are ignored.
        assertEquals(inAnHour / 1000, alarm.getTriggerAtMs() / 1000);

        // Fires the alarm's pending intent as the system would.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(K9.app).getNextStartedService();
        // Skips services started for other reasons until the alarm service's intent turns up.
        while (!start.getComponent().getClassName().equals(ExchangeTaskAlarmService.class.getName())) {
            start = shadowOf(K9.app).getNextStartedService();
        }
        // The service is built from that intent so it receives what the alarm sent. startCommand
        // runs its work with start id 1.
        Robolectric.buildService(ExchangeTaskAlarmService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) K9.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The first notification posted carries the task's subject as its title.
        assertEquals("Dentist", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void weeklyRecurrenceChosenInTheEditorReachesTheServer() throws Exception {
        eas.server.put(7, 608, "Archive", 586, "0");
        openTasks();
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_tasks, 0, 0, "check"));
        await(() -> rows(list(2)).contains("Archive"));
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_task, 0, 0, "add"));
        EditTaskActivity editor = editor();
        subject(editor).setText("Water plants");
        // Fragments 0 and 2 of the editor are the task and recurrence pages.
        List<Fragment> pages = editor.getSupportFragmentManager().getFragments();
        ((CheckBox) pages.get(0).getView().findViewById(R.id.exchange_task_edit_form_due_date_check)).setChecked(true);
        ((Spinner) pages.get(2).getView().findViewById(R.id.exchange_calendar_form_recurrence_type_value)).setSelection(2);
        // Lets the selection's listener run before saving.
        ShadowLooper.idleMainLooper();
        menu(editor, 1001);
        // weekly
        await(() -> "1".equals(eas.server.value("Tasks", "Water plants", 591, 592)));
    }

    /** Long-presses the Current tab's row of the task, then Mark tasks and the action mode's Done. */
    private void markDone(String subject) {
        // The long press starts the list's action mode, which has the Mark tasks item.
        Taps.longPress(list(1).getChildAt(position(list(1), subject)));
        Taps.tapText(activity.getWindow().getDecorView(), "Mark tasks");
        // the action mode's Done
        Taps.tap(activity.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")));
    }

    /** The recurrence type, as its spinner's position, in the editor of the Current tab's task. */
    private int recurrenceType(String subject) {
        Taps.tapText(list(1), subject);
        Fragment recurrence = editor().getSupportFragmentManager().getFragments().get(2);
        // Reports the recurrence page's spinner position. The editor stays open.
        return ((Spinner) recurrence.getView().findViewById(R.id.exchange_calendar_form_recurrence_type_value)).getSelectedItemPosition();
    }

    @Test
    public void aSeriesUntilADateRepeatsAnUndatedTaskIsListedLoadMoreSkipsNoDayAndADayHasOneHeader() throws Exception {
        // `midnight` is the start of today, and each seeded date below is an offset from it.
        long midnight = EasUtils.startOfDay(new Date()).getTime(), hour = 3600000L;
        // A daily series due at 10:00 yesterday and ending 35 days from today. Yesterday puts the
        // first due task in the past.
        eas.server.put(7, 608, "Water plants", 588, EasUtils.formatDate(new Date(midnight - DAY + 10 * hour)), 586, "0",
                591, new Object[] {592, "1", 596, "1", 598, "127", 594, EasUtils.formatDate(new Date(midnight + 35 * DAY))});
        // Due 28 days ahead, so it shows on Current only after Load more.
        eas.server.put(7, 608, "Renew lease", 588, EasUtils.formatDate(new Date(midnight + 28 * DAY + 3 * hour)), 586, "0");
        // Two tasks fall on the same day three days ago, so the Past tab has one day with two rows
        // to test the header on.
        eas.server.put(7, 608, "Pay rent", 588, EasUtils.formatDate(new Date(midnight - 3 * DAY + 9 * hour)), 586, "1");
        eas.server.put(7, 608, "Pay gas", 588, EasUtils.formatDate(new Date(midnight - 3 * DAY + 15 * hour)), 586, "1");
        openTasks();
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_tasks, 0, 0, "check"));
        await(() -> rows(list(1)).contains("Water plants") && rows(list(0)).contains("Pay gas"));
        // the Past tab shows the header of that day once
        String past = rows(list(0)), day = new SimpleDateFormat("EEEE, dd.MM").format(new Date(midnight - 3 * DAY));
        assertTrue(past.contains(day));
        // The first and last index match only if the day's header occurs exactly once.
        assertEquals(past.indexOf(day), past.lastIndexOf(day));

        // Load more, the Current tab's footer
        Taps.tap(((TasksFragment) tabs.tabsAdapter.getItem(1)).titleView);
        await(() -> rows(list(1)).contains("Renew lease"));

        Taps.tapText(list(1), "Renew lease");
        EditTaskActivity editor = editor();
        // The tap unchecks the due date, which moves the task to tab 2.
        Taps.tap(editor.findViewById(R.id.exchange_task_edit_form_due_date_check));
        menu(editor, 1001);
        tabs.onActivityResult(10001, Activity.RESULT_OK, null);
        await(() -> rows(list(2)).contains("Renew lease"));

        markDone("Water plants");
        // The marked task stays on Current, but with no overdue label, so its next occurrence is
        // not in the past.
        await(() -> rows(list(1)).contains("Water plants") && !rows(list(1)).contains(activity.getString(R.string.exchange_task_overdue_label)));
        // weekly
        assertEquals(2, recurrenceType("Water plants"));
    }

    @Test
    // a screen tall enough to show the Current tab's footer below its rows
    @Config(qualifiers = "h640dp")
    public void loadMoreShowsTheRangeEndAndASeriesCompletedInItsEditorOrWithNoEndRepeats() throws Exception {
        long midnight = EasUtils.startOfDay(new Date()).getTime();
        // Repeats every day, due yesterday, with no end date.
        eas.server.put(7, 608, "Stretch", 588, EasUtils.formatDate(new Date(midnight - DAY)), 586, "0",
                591, new Object[] {592, "0", 596, "1"});
        // Repeats every two days, due yesterday, ending 35 days ahead.
        eas.server.put(7, 608, "Water plants", 588, EasUtils.formatDate(new Date(midnight - DAY)), 586, "0",
                591, new Object[] {592, "0", 596, "2", 594, EasUtils.formatDate(new Date(midnight + 35 * DAY))});
        eas.server.put(7, 608, "Renew lease", 588, EasUtils.formatDate(new Date(midnight + 30 * DAY)), 586, "0");
        openTasks();
        tabs.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_tasks, 0, 0, "check"));
        await(() -> rows(list(1)).contains("Stretch") && rows(list(1)).contains("Water plants"));

        TextView footer = ((TasksFragment) tabs.tabsAdapter.getItem(1)).titleView;
        Taps.tap(footer);
        await(() -> rows(list(1)).contains("Renew lease"));
        // After one Load more the footer shows a date 56 days from today.
        assertEquals(new SimpleDateFormat("EEE MMM dd, yyyy").format(new Date(midnight + 56 * DAY)), footer.getText().toString());

        // every 2 days, completed in its editor: the next is due tomorrow
        Taps.tapText(list(1), "Water plants");
        EditTaskActivity editor = editor();
        // Completing it in the editor makes the server create the next task of the series.
        Taps.tap(editor.findViewById(R.id.exchange_task_edit_form_completed_date_check));
        menu(editor, 1001);
        // Four tasks now exist: the three seeded ones plus the next one.
        await(() -> eas.server.items(7).size() == 4);
        // the next task, added last
        assertEquals(EasUtils.formatDate(new Date(midnight + DAY)), eas.server.items(7).get(3).get(588));
        tabs.onActivityResult(10001, Activity.RESULT_OK, null);
        await(() -> rows(list(1)).contains("Tomorrow"));

        markDone("Stretch");
        // A daily series due yesterday, once marked done, is next due yesterday plus one day,
        // which is today.
        await(() -> rows(list(1)).contains("Today"));
        // daily
        assertEquals(1, recurrenceType("Stretch"));
    }
}
