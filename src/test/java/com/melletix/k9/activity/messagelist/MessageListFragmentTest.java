package com.melletix.k9.activity.messagelist;

import static com.melletix.k9.activity.exchange.ExchangeServer.actionMenu;
import static com.melletix.k9.activity.exchange.ExchangeServer.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.ChooseFolder;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.setup.AccountSettings;
import com.melletix.k9.activity.setup.FolderSettings;
import com.melletix.k9.activity.setup.Prefs;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.search.AdvancedSearchActivity;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.service.MailService;
import com.melletix.k9.service.PollHelper;
import com.melletix.k9.view.SingleMessageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;

import pl.meldetro.contrib.k9.view.MessageListItem;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

/**
 * The message list of an IMAP account synced from GreenMail on loopback, used as a user would:
 * rows, pull to refresh, the searches and the actions of the rows and of the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListFragmentTest {
    private GreenMail greenMail;
    private Account account;
    private ActivityController<MessageListActivity> shown;

    @Before
    public void setUp() {
        greenMail = MailServer.start();
        account = MailServer.account(greenMail, "secret");
        account.getPreferences().setTrashFolderName("Trash");
        account.setIdentityName(new NameAndSurname("Alice", null));
        Preferences.getPreferences(K9.app).saveAccount(account);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void send(String subject) {
        GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", subject, "body of " + subject,
                greenMail.getSmtp().getServerSetup());
    }

    /** Lets the main looper run until the condition holds, for at most 15 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle() throws Exception {
        await(new Callable<Boolean>() {
            int rounds;
            public Boolean call() {
                return rounds++ == 10;
            }
        });
    }

    private MessageListFragment openList() throws Exception {
        return openList(new Intent(K9.app, MessageListActivity.class));
    }

    /** Opens the list; the one shown before goes, as when the user leaves it for the new one. */
    private MessageListFragment openList(Intent intent) throws Exception {
        if (shown != null) {
            shown.pause().stop().destroy();
        }
        shown = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
        MessageListActivity activity = shown.get();
        idle();
        return (MessageListFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    /** The subjects on the list's rows, top to bottom. */
    private static List<String> rows(MessageListFragment fragment) {
        ListView list = fragment.listView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof MessageListItem) {
                subjects.add(((MessageListItem) list.getChildAt(i)).subject.getText().toString());
            }
        }
        return subjects;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        for (int y = 10; y <= 1000; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    /** Waits until the list shows the subjects given, then checks it does. */
    private static void awaitRows(final MessageListFragment fragment, String... subjects) throws Exception {
        final List<String> expected = Arrays.asList(subjects);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return new HashSet<String>(expected).equals(new HashSet<String>(rows(fragment)));
            }
        });
        assertEquals(new HashSet<String>(expected), new HashSet<String>(rows(fragment)));
    }

    /** Runs the mail service as Android does for the intent. */
    private static void runMailService(Intent intent) {
        Robolectric.buildService(MailService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pullToRefreshCheckMailAndThePollBringNewMailIntoTheLaunchersList() throws Exception {
        send("first");
        greenMail.waitForIncomingEmail(1);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "first");
        assertEquals("body of first", row(fragment, "first").preview.getText().toString());

        send("second");
        greenMail.waitForIncomingEmail(2);
        pullDown(fragment.pullToRefreshList);
        awaitRows(fragment, "first", "second");

        send("third");
        greenMail.waitForIncomingEmail(3);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        awaitRows(fragment, "first", "second", "third");

        // the account's options page sets the interval and restarts the mail service
        account.setAutomaticCheckIntervalMinutes(15);
        Preferences.getPreferences(K9.app).saveAccount(account);
        MailService.restart(K9.app, null);
        List<Intent> started = shadowOf(K9.app).getAllStartedServices();
        runMailService(started.get(started.size() - 1));
        for (String subject : new String[] {"fourth", "fifth", "sixth"}) {
            send(subject);
        }
        greenMail.waitForIncomingEmail(6);
        // a quarter of an hour on, the alarm wakes the service
        PollHelper.getInstance().schedulePoll(account, System.currentTimeMillis() - 15 * 60 * 1000);
        AlarmManager alarms = (AlarmManager) K9.app.getSystemService(Context.ALARM_SERVICE);
        runMailService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        awaitRows(fragment, "first", "second", "third", "fourth", "fifth", "sixth");
        assertEquals(1, account.getLocalStore().getPersonalNamespaces(false).size());
    }

    @Test
    public void newMailIsNotifiedAndTheListTheNoticeOpensCancelsIt() throws Exception {
        send("hello");
        greenMail.waitForIncomingEmail(1);
        openList();
        final NotificationManager notifications = (NotificationManager) K9.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("hello", shadowOf(notice).getContentText());

        awaitRows(openList(shadowOf(notice.contentIntent).getSavedIntent()), "hello");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static MessageListItem row(MessageListFragment fragment, String subject) {
        rows(fragment);
        ListView list = fragment.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof MessageListItem && ((MessageInfoHolder) child.getTag()).message.getSubject().equals(subject)) {
                return (MessageListItem) child;
            }
        }
        throw new AssertionError("no row " + subject + " in " + rows(fragment));
    }

    /** A finger holds the row until the long press is taken, then lets go. */
    private static void longPress(MessageListFragment fragment, String subject) {
        View row = row(fragment, subject);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
    }

    private static void batch(MessageListFragment fragment, int action) throws Exception {
        fragment.batchActionMode.getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /** The user picks the folder in the folder chooser the list opened. */
    private static void choose(MessageListFragment fragment, String folder) throws Exception {
        ShadowActivity activity = shadowOf(fragment.getActivity());
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        assertEquals(ChooseFolder.class.getName(), chooser.getComponent().getClassName());
        activity.receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("com.melletix.k9.ChooseFolder_newfolder", folder));
        idle();
    }

    private Folder serverFolder(String name) throws Exception {
        Store store = greenMail.getImap().createSession().getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
        Folder folder = store.getFolder(name);
        if (!folder.exists()) {
            folder.create(Folder.HOLDS_MESSAGES);
        }
        folder.open(Folder.READ_ONLY);
        return folder;
    }

    /** The subjects in the server folder, "*" after a flagged one, "+" after a read one. */
    private List<String> onServer(String name) throws Exception {
        List<String> subjects = new ArrayList<String>();
        for (javax.mail.Message message : serverFolder(name).getMessages()) {
            subjects.add(message.getSubject() + (message.isSet(Flags.Flag.FLAGGED) ? "*" : "")
                    + (message.isSet(Flags.Flag.SEEN) ? "+" : ""));
        }
        Collections.sort(subjects);
        return subjects;
    }

    @Test
    public void actionsStartedFromTheListReachTheServer() throws Exception {
        for (String subject : new String[] {"a", "b", "c", "d"}) {
            send(subject);
        }
        greenMail.waitForIncomingEmail(4);
        for (String name : new String[] {"Archive", "Copies", "Trash"}) {
            serverFolder(name).close(false);
        }
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListFragment fragment = openList();
        // the sync the list starts ends before the user acts
        awaitCommands();
        idle();
        row(fragment, "a").flagToggle.performClick();
        row(fragment, "c").flagToggle.performClick();
        idle();
        row(fragment, "a").flagToggle.performClick();
        idle();
        longPress(fragment, "b");
        longPress(fragment, "c");
        batch(fragment, R.id.batch_mark_read);
        batch(fragment, R.id.batch_move_op);
        choose(fragment, "Archive");
        longPress(fragment, "d");
        batch(fragment, R.id.batch_copy_op);
        choose(fragment, "Copies");
        batch(fragment, R.id.batch_delete);
        assertEquals(Arrays.asList("a"), rows(fragment));
        K9.app.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
        assertEquals(Arrays.asList("a"), onServer("INBOX"));

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.mark_all_as_read);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        K9.app.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
        assertEquals(Arrays.asList("a+"), onServer("INBOX"));
        assertEquals(Arrays.asList("b+", "c*+"), onServer("Archive"));
        assertEquals(Arrays.asList("d"), onServer("Copies"));
        assertEquals(Arrays.asList("d"), onServer("Trash"));
    }

    @Test
    public void localAndAdvancedSearchFindTheMatchingMessages() throws Exception {
        send("invoice 1");
        send("holiday");
        send("invoice 2");
        greenMail.waitForIncomingEmail(3);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListFragment fragment = openList();

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.search_advanced);
        AdvancedSearchActivity advanced = Robolectric.buildActivity(AdvancedSearchActivity.class,
                shadowOf(fragment.getActivity()).getNextStartedActivity()).setup().get();
        ((EditText) advanced.findViewById(R.id.advanced_search_item_input)).setText("invoice");
        advanced.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_item_advanced_search_search));
        List<String> found = rows(openList(shadowOf(advanced).getNextStartedActivity()));
        Collections.sort(found);
        assertEquals(Arrays.asList("invoice 1", "invoice 2"), found);

        // searched on the server too, it finds what came in since the last sync
        send("invoice 3");
        greenMail.waitForIncomingEmail(4);
        ((CheckBox) advanced.findViewById(R.id.advanced_search_remote_checkbox)).setChecked(true);
        advanced.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_item_advanced_search_search));
        final MessageListFragment remote = openList(shadowOf(advanced).getNextStartedActivity());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(remote).size() == 3;
            }
        });
        found = rows(remote);
        Collections.sort(found);
        assertEquals(Arrays.asList("invoice 1", "invoice 2", "invoice 3"), found);

        // the search box hands the list the query and the search it opened with
        LocalSearch inbox = new LocalSearch();
        inbox.setMatchAll(true);
        inbox.setRemoteSearch(true);
        inbox.addAccount(account.getUuid());
        inbox.addFolder(account.getInboxFolderName());
        Bundle appData = new Bundle();
        appData.putParcelable("search", inbox);
        assertEquals(Arrays.asList("holiday"), rows(openList(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "holi").putExtra(SearchManager.APP_DATA, appData))));
    }

    /** An attachment sent as 7bit (not base64) is handed to a viewer through the attachment provider. */
    @Test
    public void attachmentOpenedFromTheListIsViewed() throws Exception {
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(
                GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup()));
        mail.setFrom("bob@example.com");
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject("Report");
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the report");
        mixed.addBodyPart(text);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource("report data".getBytes(), "application/pdf")));
        file.setFileName("report.pdf");
        mixed.addBodyPart(file);
        mail.setContent(mixed);
        GreenMailUtil.sendMimeMessage(mail);
        greenMail.waitForIncomingEmail(1);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListFragment fragment = openList();
        final MessageListActivity activity = (MessageListActivity) fragment.getActivity();
        View row = row(fragment, "Report");
        fragment.listView.performItemClick(row, fragment.listView.getPositionForView(row), 0);
        await(new Callable<Boolean>() {
            public Boolean call() {
                View view = activity.findViewById(R.id.message_view);
                return view != null && !((SingleMessageView) view).getAttachmentViews().isEmpty();
            }
        });
        ((SingleMessageView) activity.findViewById(R.id.message_view)).getAttachmentViews().get(0).viewButton.performClick();
        final Intent[] viewer = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                viewer[0] = shadowOf(activity).getNextStartedActivity();
                return viewer[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("application/pdf", viewer[0].getType());
        assertEquals("report data", new String(K9.app.getContentResolver().openInputStream(viewer[0].getData()).readAllBytes()));
    }

    /**
     * A finger swipes the row to the left, and the undo time runs out; the swipe waits for the
     * list's own sync on opening (which brings "c"), as that sync would show the row again.
     */
    @Test
    public void swipedMessageIsDeleted() throws Exception {
        send("a");
        send("b");
        greenMail.waitForIncomingEmail(2);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        send("c");
        greenMail.waitForIncomingEmail(3);
        final MessageListFragment fragment = openList();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(fragment).size() == 3;
            }
        });
        View row = row(fragment, "b");
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int x = 400; x >= 40; x -= 40) {
            fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - x, x == 400 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        fragment.listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 40, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(new HashSet<String>(Arrays.asList("c", "a")), new HashSet<String>(rows(fragment)));
    }

    /** The user picks a row with the keys and presses R, then F. */
    @Test
    public void replyKeysAnswerTheSelectedMessage() throws Exception {
        send("a");
        send("b");
        greenMail.waitForIncomingEmail(2);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListFragment fragment = openList();
        MessageListActivity activity = (MessageListActivity) fragment.getActivity();
        View row = row(fragment, "a");
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        fragment.listView.requestFocus();
        fragment.listView.setSelection(fragment.listView.getPositionForView(row));
        String uid = ((MessageInfoHolder) row.getTag()).message.getUid();
        for (int key : new int[] {KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_F}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            Intent compose = shadowOf(activity).getNextStartedActivity();
            assertEquals(key == KeyEvent.KEYCODE_R ? "reply" : "forward", compose.getStringExtra("action"));
            assertEquals(uid, ((MessageReference) compose.getParcelableExtra("message")).uid);
        }
    }

    /** The menu's folder list shows the account's folders in the drawer, and a tap opens one. */
    @Test
    public void folderListOpensTheTappedFolder() throws Exception {
        send("filed");
        greenMail.waitForIncomingEmail(1);
        Folder inbox = serverFolder("INBOX");
        inbox.copyMessages(inbox.getMessages(), serverFolder("Archive"));
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        final MessageListFragment archive = openFromDrawer(openList(), "Archive: " + account.getDescription());
        assertEquals("Archive", archive.folderName);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rows(archive).size() == 1;
            }
        });
        assertEquals(Arrays.asList("filed"), rows(archive));
    }

    /** The list's menu shows only items the list takes when picked, and no Lockscreen while no lock is set. */
    @Test
    public void everyItemOfTheListsMenuIsTaken() throws Exception {
        MessageListActivity activity = (MessageListActivity) openList().getActivity();
        List<Integer> shown = menu(activity);
        assertFalse(shown.contains(R.id.lockscreen));
        for (int id : shown) {
            assertTrue(activity.getResources().getResourceEntryName(id), shadowOf(activity).clickMenuItem(id));
        }
        closeSyncOffDialog();
    }

    /** The settings of the list's menu offer the account's and the folder's too, and a tap opens them. */
    @Test
    public void theSettingsMenuOpensTheAccountsAndTheFoldersSettings() throws Exception {
        MessageListActivity activity = (MessageListActivity) openList().getActivity();
        settings(activity);
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.account_settings_action));
        assertEquals(AccountSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        settings(activity);
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.folder_settings_action));
        assertEquals(FolderSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps Settings in the overflow of the list's menu. */
    private static void settings(Activity activity) throws Exception {
        idle();
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        ArrayList<View> more = new ArrayList<View>();
        screen.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Taps.tap(more.get(0));
        Taps.tapText(shadowOf(K9.app).getLatestPopupWindow().getContentView().getRootView(), activity.getString(R.string.settings_action));
    }

    /** Taps OK on the dialog that Global sync shows when it turns sync off, which cannot be cancelled. */
    private static void closeSyncOffDialog() {
        for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            View window = dialog.getWindow().getDecorView();
            ArrayList<View> title = new ArrayList<View>();
            window.findViewsWithText(title, K9.app.getString(R.string.autosynchronization_disabled_dialog_title), View.FIND_VIEWS_WITH_TEXT);
            if (dialog.isShowing() && !title.isEmpty()) {
                Taps.tapText(window, K9.app.getString(android.R.string.ok));
            }
        }
    }

    /** The folder's entry in the drawer that the menu's folder list opens, tapped. */
    private static MessageListFragment openFromDrawer(MessageListFragment fragment, String entry) throws Exception {
        MessageListActivity activity = (MessageListActivity) fragment.getActivity();
        shadowOf(activity).clickMenuItem(R.id.list_folders);
        Taps.tapText(activity.findViewById(R.id.message_list_dashboard_fragment), entry);
        idle();
        return (MessageListFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    private void awaitCommands() throws Exception {
        MailServer.awaitCommands(account);
    }

    /** Whether the text shows bold: in a bold typeface, or made bold where the typeface is not. */
    private static boolean bold(TextView text) {
        return (text.getTypefaceStyle() & Typeface.BOLD) != 0 || text.getPaint().isFakeBoldText();
    }

    /** Check mail, Send messages and Empty trash change what the open list shows, without a reopen. */
    @Test
    public void theOpenListFollowsTheSyncTheSendAndEmptyTrash() throws Exception {
        for (String subject : new String[] {"a", "b", "c"}) {
            send(subject);
        }
        greenMail.waitForIncomingEmail(3);
        Folder inbox = serverFolder("INBOX");
        inbox.copyMessages(new javax.mail.Message[] {inbox.getMessage(3)}, serverFolder("Trash"));
        inbox.close(false);
        // the outgoing server is down while a mail is sent, so it waits in the outbox
        int down;
        try (ServerSocket socket = new ServerSocket(0)) {
            down = socket.getLocalPort();
        }
        account.setTransportUri("smtp://alice:secret@127.0.0.1:" + down);
        MimeMessage mail = new MimeMessage();
        mail.setFrom(new Address("alice@example.com"));
        mail.setRecipients(RecipientType.TO, new Address[] {new Address("bob@example.com")});
        mail.setSubject("queued");
        mail.setBody(new TextBody("body"));
        mail.setInternalDate(new Date());
        K9.app.getMessagingController(account).sendMessage(mail, null);
        awaitCommands();
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "a", "b", "c");

        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(3).setFlags(new Flags(Flags.Flag.DELETED), true);
        inbox.close(true);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        awaitRows(fragment, "a", "b");
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlags(new Flags(Flags.Flag.FLAGGED), true);
        inbox.getMessage(1).setFlags(new Flags(Flags.Flag.SEEN), true);
        inbox.close(false);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        String starred = Preferences.getPreferences(K9.app).getFlaggedSymbol() + " a";
        awaitRows(fragment, starred, "b");
        assertFalse(bold(row(fragment, "a").subject));
        assertTrue(bold(row(fragment, "b").subject));

        // the sends that Check mail queued have failed too; then the server is set right
        awaitCommands();
        account.setTransportUri("smtp://alice:secret@127.0.0.1:" + greenMail.getSmtp().getPort());
        Preferences.getPreferences(K9.app).saveAccount(account);
        MessageListFragment outbox = openFromDrawer(fragment, "Outbox: " + account.getDescription());
        awaitRows(outbox, "queued");
        shadowOf(outbox.getActivity()).clickMenuItem(R.id.send_messages);
        assertTrue(greenMail.waitForIncomingEmail(15000, 4));
        awaitRows(outbox);

        MessageListFragment trash = openFromDrawer(outbox, "Trash: " + account.getDescription());
        awaitRows(trash, "c");
        // the list's loads of the folder end before the user picks Empty trash
        awaitCommands();
        idle();
        shadowOf(trash.getActivity()).clickMenuItem(R.id.empty_trash);
        awaitRows(trash);
    }

    /** A mail from bob with the given sent date, some minutes back. */
    private void sendAt(String subject, int minutesAgo) throws Exception {
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(
                GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup()));
        mail.setFrom("bob@example.com");
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject(subject);
        mail.setText("body of " + subject);
        mail.setSentDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        GreenMailUtil.sendMimeMessage(mail);
    }

    /** New mail that Check mail brings takes its place in the chosen order, and a synced star keeps it. */
    @Test
    public void newMailAndSyncedChangesKeepTheChosenOrder() throws Exception {
        sendAt("charlie", 30);
        sendAt("alpha", 20);
        sendAt("delta", 10);
        greenMail.waitForIncomingEmail(3);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "alpha", "charlie", "delta");

        sendAt("echo", 0);
        greenMail.waitForIncomingEmail(4);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        awaitRows(fragment, "alpha", "charlie", "delta", "echo");
        assertEquals(Arrays.asList("echo", "delta", "alpha", "charlie"), rows(fragment));

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.set_sort);
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fragment.getString(R.string.sort_by_subject));
        sendAt("bravo", 40);
        greenMail.waitForIncomingEmail(5);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        awaitRows(fragment, "alpha", "bravo", "charlie", "delta", "echo");
        assertEquals(Arrays.asList("alpha", "bravo", "charlie", "delta", "echo"), rows(fragment));

        Folder inbox = serverFolder("INBOX");
        inbox.close(false);
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlags(new Flags(Flags.Flag.FLAGGED), true);
        inbox.close(false);
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.check_mail);
        String starred = Preferences.getPreferences(K9.app).getFlaggedSymbol() + " charlie";
        awaitRows(fragment, "alpha", "bravo", starred, "delta", "echo");
        assertEquals(Arrays.asList("alpha", "bravo", starred, "delta", "echo"), rows(fragment));
    }

    /** The screen turns while the folder chooser is open: the choice finds no selection left, and the list goes on. */
    @Test
    public void aFolderChosenAfterTheScreenTurnedLeavesTheListWorking() throws Exception {
        send("a");
        greenMail.waitForIncomingEmail(1);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "a");
        awaitCommands();
        idle();
        longPress(fragment, "a");
        batch(fragment, R.id.batch_move_op);
        int request = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().requestCode;
        shown.recreate();
        idle();
        shadowOf(shown.get()).callOnActivityResult(request, Activity.RESULT_OK,
                new Intent().putExtra("com.melletix.k9.ChooseFolder_newfolder", "Archive"));
        idle();
        awaitRows((MessageListFragment) shown.get().getSupportFragmentManager().findFragmentByTag("messageListTag"), "a");
    }

    /** With confirmation on, Spam from the selection's menu asks first: cancel leaves the mail, confirm moves it. */
    @Test
    public void spamAsksForConfirmationAndMovesOnlyWhenConfirmed() throws Exception {
        account.setSpamFolderName("Junk");
        Preferences.getPreferences(K9.app).saveAccount(account);
        ActivityController<Prefs> globalSettings = Robolectric.buildActivity(Prefs.class).setup();
        ((CheckBoxPreference) globalSettings.get().findPreference("confirmSpam")).setChecked(true);
        globalSettings.pause().stop().destroy();
        send("offer");
        send("note");
        greenMail.waitForIncomingEmail(2);
        serverFolder("Junk").close(false);
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "offer", "note");
        awaitCommands();
        idle();

        longPress(fragment, "offer");
        batch(fragment, R.id.batch_spam_op);
        Taps.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(new HashSet<String>(Arrays.asList("offer", "note")), new HashSet<String>(rows(fragment)));

        batch(fragment, R.id.batch_spam_op);
        Taps.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        awaitRows(fragment, "note");
        awaitCommands();
        assertEquals(Arrays.asList("note"), onServer("INBOX"));
        assertEquals(Arrays.asList("offer"), onServer("Junk"));
    }

    /** Set unread first puts unread mail first in the date order, in the open list and in one opened later; tapped again, the date order alone. */
    @Test
    public void setUnreadFirstPutsUnreadMailFirstUntilTappedAgain() throws Exception {
        sendAt("a", 40);
        sendAt("b", 30);
        sendAt("c", 20);
        sendAt("d", 10);
        greenMail.waitForIncomingEmail(4);
        Folder inbox = serverFolder("INBOX");
        inbox.close(false);
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlags(new Flags(Flags.Flag.SEEN), true);
        inbox.getMessage(3).setFlags(new Flags(Flags.Flag.SEEN), true);
        inbox.close(false);
        MessageListFragment fragment = openList();
        awaitOrder(fragment, "d", "c", "b", "a");

        shadowOf(fragment.getActivity()).clickMenuItem(R.id.set_unread_first);
        awaitOrder(fragment, "d", "b", "c", "a");
        MessageListFragment reopened = openList();
        awaitOrder(reopened, "d", "b", "c", "a");

        shadowOf(reopened.getActivity()).clickMenuItem(R.id.set_unread_first);
        awaitOrder(reopened, "d", "c", "b", "a");
    }

    /** Waits until the list shows the subjects in this order, then checks it does. */
    private static void awaitOrder(MessageListFragment fragment, String... subjects) throws Exception {
        await(() -> rows(fragment).equals(Arrays.asList(subjects)));
        assertEquals(Arrays.asList(subjects), rows(fragment));
    }

    /** Global sync in the overflow is ticked while sync is on, and its tick follows each tap on it. */
    @Test
    public void globalSyncsTickFollowsEachTap() throws Exception {
        View screen = openList().getActivity().getWindow().getDecorView();
        assertTrue(actionMenu(screen).getMenu().findItem(R.id.switch_synchro).isChecked());
        for (boolean on : new boolean[] {false, true}) {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            ArrayList<View> more = new ArrayList<View>();
            screen.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            Taps.tap(more.get(0));
            Taps.tapText(shadowOf(K9.app).getLatestPopupWindow().getContentView().getRootView(), "Global sync");
            assertEquals(on, SettingsUtils.isSyncEnabled(K9.app));
            assertEquals(on, actionMenu(screen).getMenu().findItem(R.id.switch_synchro).isChecked());
            closeSyncOffDialog();
        }
    }

    /** Flag and Unflag from the selection's menu star and unstar the rows while the selection stays. */
    @Test
    public void batchFlagAndUnflagRedrawTheRows() throws Exception {
        send("a");
        send("b");
        greenMail.waitForIncomingEmail(2);
        MessageListFragment fragment = openList();
        awaitRows(fragment, "a", "b");
        awaitCommands();
        idle();

        longPress(fragment, "a");
        batch(fragment, R.id.batch_select_all);
        batch(fragment, R.id.batch_flag);
        String star = Preferences.getPreferences(K9.app).getFlaggedSymbol() + " ";
        assertEquals(new HashSet<String>(Arrays.asList(star + "a", star + "b")), new HashSet<String>(rows(fragment)));
        batch(fragment, R.id.batch_unflag);
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(rows(fragment)));
        assertTrue(fragment.batchActionMode != null);
    }

    /**
     * On the Exchange stand-in: a mail moved from the launcher's list leaves it for the chosen
     * folder on the server, and one press of Save writes a mail's PDF.
     */
    @Test
    public void exchangeMailMovesToTheChosenFolderAndOnePressSavesItsAttachment() throws Exception {
        ExchangeServer exchange = new ExchangeServer();
        exchange.before();
        try {
            // the launcher shows the first account: the IMAP one goes
            Preferences.getPreferences(K9.app).deleteAccount(account);
            account = exchange.account;
            exchange.server.deliver("From: bob@example.com\r\nTo: ann@example.com\r\nSubject: Note\r\n\r\nbody\r\n");
            exchange.server.deliver("From: bob@example.com\r\nTo: ann@example.com\r\nSubject: Report\r\nMIME-Version: 1.0\r\n"
                    + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee the report\r\n"
                    + "--b1\r\nContent-Type: application/pdf; name=\"report.pdf\"\r\nContent-Disposition: attachment; filename=\"report.pdf\"\r\n"
                    + "Content-Transfer-Encoding: base64\r\n\r\ncmVwb3J0IGRhdGE=\r\n--b1--\r\n");
            K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
            K9.app.getMessagingController(account).synchronizeFolderNow("Inbox", null);
            MessageListFragment fragment = openList();
            awaitRows(fragment, "Note", "Report");
            awaitCommands();
            idle();

            longPress(fragment, "Note");
            assertTrue(fragment.batchActionMode.getMenu().findItem(R.id.batch_move_op).isVisible());
            assertFalse(fragment.batchActionMode.getMenu().findItem(R.id.batch_copy_op).isVisible());
            batch(fragment, R.id.batch_move_op);
            choose(fragment, "Sent Items");
            assertEquals(Arrays.asList("Report"), rows(fragment));
            awaitCommands();
            assertEquals(Arrays.asList("Note"), exchange.server.messages("Sent Items"));

            Taps.tap(row(fragment, "Report"));
            final Activity activity = fragment.getActivity();
            final String save = activity.getString(R.string.message_view_attachment_download);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return activity.findViewById(R.id.message_parts) != null
                            && ExchangeServer.texts(activity.findViewById(R.id.message_parts)).contains(save);
                }
            });
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Taps.tapText(activity.findViewById(R.id.message_parts), save);
            final File saved = new File(K9.getAttachmentDefaultPath(), "report.pdf");
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return saved.length() > 0;
                }
            });
            assertTrue(saved.exists());
            assertEquals("report data", new String(Files.readAllBytes(saved.toPath())));
        } finally {
            exchange.after();
        }
    }
}
