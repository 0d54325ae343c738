package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.ActivityListener;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;
import com.melletix.k9.controller.AbstractController;
import com.melletix.k9.controller.Command;
import com.melletix.k9.controller.CommandDescription;
import com.melletix.k9.controller.CommandManager;
import com.melletix.k9.search.LocalSearch;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;
import pl.meldetro.stubs.eas.EasServer;

/**
 * The set-up wizard driven as a user does, against GreenMail and the Exchange stand-in on
 * loopback; the connectivity check asks the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private GreenMail greenMail;
    private EasServer eas;
    private SetupActivity setup;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice@example.com", "secret");
        eas = new EasServer(0, "bob", "secret", false);
        eas.start();
        Preferences.getPreferences(K9.app).getSharedPreferences().edit()
                .putString("connectivityCheckUrl", "http://127.0.0.1:" + eas.getPort() + "/").commit();
        setup = Robolectric.setupActivity(SetupActivity.class);
        idle();
    }

    @After
    public void tearDown() {
        greenMail.stop();
        eas.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
    }

    private void click(int id) {
        setup.findViewById(id).performClick();
        idle();
    }

    /** Picks the account type in the dialog the wizard opens with: a tap on its row, then on OK. */
    public static void chooseType(SetupActivity.SetupMode mode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Taps.tapText(dialog.getWindow().getDecorView(), mode.toString());
        Taps.tap(dialog.findViewById(R.id.button_positive));
    }

    /** Runs the server check the checking step starts, one service call after the other. */
    private void runChecks() throws Exception {
        runChecks(4);
    }

    /**
     * Runs the check's service calls, each on its own thread as the service does, until the one
     * of the given step (0 to 3) is next. The results reach the checking step on the main thread,
     * as through the Handler it gives (Robolectric's ResultReceiver would call it on the sender's).
     */
    private void runChecks(int beforeStep) throws Exception {
        Intent intent;
        while ((intent = shadowOf(setup).peekNextStartedService()) != null
                && intent.getIntExtra("extra_action", -1) != beforeStep) {
            shadowOf(setup).getNextStartedService();
            if (CheckingSetupIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                CheckingSetupIntentService service = Robolectric.buildService(CheckingSetupIntentService.class, intent).create().get();
                ResultReceiver receiver = intent.getParcelableExtra("extra_receiver");
                Handler main = new Handler(Looper.getMainLooper());
                Intent call = new Intent(intent).putExtra("extra_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        main.post(() -> receiver.send(code, data));
                    }
                });
                Thread worker = new Thread(() -> service.onHandleIntent(call));
                worker.start();
                ExchangeServer.await(() -> !worker.isAlive());
                idle();
            }
        }
    }

    /** The activity the given one started, created as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the type dialog through the manual steps to the server check, as a user fills them in. */
    private void setUpImap(String password) throws Exception {
        fillInImap(password);
        runChecks();
    }

    private void fillInImap(String password) {
        fillInIncoming(password);
        server(greenMail.getSmtp().getPort());
    }

    /** From the type dialog through the incoming step, to the outgoing one. */
    private void fillInIncoming(String password) {
        chooseType(SetupActivity.SetupMode.INTERNET);
        type(R.id.account_setup_email, "alice@example.com");
        type(R.id.account_setup_password, password);
        click(R.id.account_setup_manual);
        click(R.id.account_setup_next);
        server(greenMail.getImap().getPort());
    }

    private void fillInExchange() {
        fillInExchange(eas.getPort(), IncomingSetupFragment.SecurityType.NONE);
    }

    private void fillInExchange(int port, IncomingSetupFragment.SecurityType security) {
        chooseType(SetupActivity.SetupMode.EXCHANGE);
        type(R.id.account_setup_email, "bob@example.com");
        type(R.id.account_setup_password, "secret");
        click(R.id.account_setup_manual);
        click(R.id.account_setup_next);
        type(R.id.account_setup_username, "bob");
        server(port, security.ordinal());
    }

    /** The rest of the wizard after the check: options, then names; the list it opens. */
    private Intent finish(String name) {
        Activity options = next(next(setup, SetupFinishActivity.class), AccountSetupOptions.class);
        options.findViewById(R.id.next).performClick();
        Activity names = next(options, AccountSetupNames.class);
        ((EditText) names.findViewById(R.id.account_name)).setText(name);
        names.findViewById(R.id.next).performClick();
        return shadowOf(names).getNextStartedActivity();
    }

    /** Fills in an incoming or outgoing server step without encryption and goes on. */
    private void server(int port) {
        server(port, 0);
    }

    private void server(int port, int security) {
        type(R.id.account_setup_server, "127.0.0.1");
        ((IcsSpinner) setup.findViewById(R.id.account_setup_security_type)).setSelection(security);
        type(R.id.account_setup_port, String.valueOf(port));
        click(R.id.account_setup_next);
    }

    @Test
    public void imapAccountIsSetUpAgainstGreenMail() throws Exception {
        setUpImap("secret");

        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        assertFalse(account.isSetup());
        assertEquals(MessageListActivity.class.getName(), finish("Alice").getComponent().getClassName());
        assertEquals("Alice", Preferences.getPreferences(K9.app).getAccount(account.getUuid()).getNameAndSurname().name);
    }

    @Test
    public void aWrongPasswordOfASecondAccountIsReportedAndTheIncomingStepShownAgainWithItsPort() throws Exception {
        Preferences preferences = Preferences.getPreferences(K9.app);
        Account first = preferences.newAccount("alice@example.com");
        first.setStoreUri("imap://PLAIN:alice%40example.com:secret@127.0.0.1:" + greenMail.getImap().getPort());
        preferences.saveAccount(first);

        setUpImap("wrong");

        assertEquals(setup.getString(R.string.account_setup_check_settings_error_authentication),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_message)).getText().toString());
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(TransactionType.INCOMING.name()).isVisible());
        assertNull(shadowOf(setup).getNextStartedActivity());
        // the port is among the advanced settings
        Taps.tap(setup.findViewById(R.id.account_setup_advanced));
        assertEquals(String.valueOf(greenMail.getImap().getPort()),
                ((EditText) setup.findViewById(R.id.account_setup_port)).getText().toString());
    }

    @Test
    public void anEmptyPasswordIsReportedAndNothingIsChecked() {
        chooseType(SetupActivity.SetupMode.INTERNET);
        type(R.id.account_setup_email, "alice@example.com");
        click(R.id.account_setup_next);

        assertEquals(setup.getString(R.string.error_no_password), ((EditText) setup.findViewById(R.id.account_setup_password)).getError());
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(TransactionType.BASIC.name()).isVisible());
        assertNull(setup.getAccount());
    }

    @Test
    public void exchangeAccountIsSetUpAgainstTheStandInAndItsListShowsTheTestMail() throws Exception {
        eas.deliver("From: carol@example.com\r\nTo: bob@example.com\r\nSubject: No Message-ID\r\n\r\nbody\r\n");
        fillInExchange();

        runChecks();

        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        assertTrue(account.supportsEas());
        assertFalse(account.isSetup());
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, finish("Bob")).setup().get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.message_list)).getRefreshableView();
        ExchangeServer.await(() -> ExchangeServer.rows(rows).contains(setup.getString(R.string.welcome_email_title))
                && ExchangeServer.rows(rows).contains("No Message-ID"));

        // the search box finds it among the account's stored mail
        LocalSearch inbox = new LocalSearch();
        inbox.setMatchAll(true);
        inbox.addAccount(account.getUuid());
        inbox.addFolder(account.getInboxFolderName());
        Bundle appData = new Bundle();
        appData.putParcelable("search", inbox);
        MessageListActivity found = Robolectric.buildActivity(MessageListActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "Welcome").putExtra(SearchManager.APP_DATA, appData)).setup().get();
        ListView foundRows = ((PullToRefreshListView) found.findViewById(R.id.message_list)).getRefreshableView();
        ExchangeServer.await(() -> ExchangeServer.rows(foundRows).contains(setup.getString(R.string.welcome_email_title)));
    }

    @Test
    public void anExchangeServerWhoseChainNoCaVouchesForIsUsedOnlyOnceTheUserAcceptsIt() throws Exception {
        EasServer tls = new EasServer(0, "bob", "secret", true);
        tls.start();
        try {
            fillInExchange(tls.getPort(), IncomingSetupFragment.SecurityType.SSL);
            runChecks();

            Dialog offer = ShadowDialog.getLatestDialog();
            assertEquals(setup.getString(R.string.account_setup_failed_dlg_invalid_certificate_title),
                    ((TextView) offer.findViewById(R.id.account_setup_certificate_dialog_message)).getText().toString());
            assertNull(shadowOf(setup).getNextStartedActivity());
            Taps.tap(offer.findViewById(R.id.button_positive));
            runChecks();

            assertEquals(SetupFinishActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        } finally {
            tls.stop();
        }
    }

    @Test
    public void aTurnOfTheScreenWhileCheckingRunsTheCheckOnce() throws Exception {
        org.robolectric.android.controller.ActivityController<SetupActivity> shown = Robolectric.buildActivity(SetupActivity.class).setup();
        setup = shown.get();
        idle();
        fillInExchange();
        String uuid = setup.getAccount().getUuid();

        android.content.res.Configuration turned = new android.content.res.Configuration(setup.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        shown.configurationChange(turned);
        setup = shown.get();
        idle();
        runChecks();

        int finishes = 0;
        Intent started;
        while ((started = shadowOf(setup).getNextStartedActivity()) != null) {
            finishes += SetupFinishActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, finishes);
    }

    @Test
    public void settingsAddAccountLeadsThroughTheExchangeSetUp() throws Exception {
        Preferences preferences = Preferences.getPreferences(K9.app);
        Account first = preferences.newAccount("alice@example.com");
        first.setStoreUri("imap://PLAIN:alice%40example.com:secret@127.0.0.1:" + greenMail.getImap().getPort());
        first.setIdentityName(new NameAndSurname("Alice", null));
        preferences.saveAccount(first);
        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        shadowOf(list).clickMenuItem(R.id.settings);
        Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.getString(R.string.add_account_action));
        setup = next(list, SetupActivity.class);
        idle();

        fillInExchange();
        runChecks();

        assertTrue(setup.getAccount().supportsEas());
        assertEquals(MessageListActivity.class.getName(), finish("Bob").getComponent().getClassName());
        assertEquals(2, preferences.getAccounts().length);
    }

    @Test
    public void theTestMailIsSentWhileTheListSendsItsOutbox() throws Exception {
        fillInImap("secret");
        Account account = setup.getAccount();
        // the account's commands wait, as behind a long sync, until the check has queued its two
        // sends behind the send of the list's Check mail
        K9.app.getCommandManager(account.getUuid()).enqueueForeground(new CommandDescription("hold", account.getUuid()), null,
                () -> {
                    try {
                        for (int i = 0; i < 300 && queuedSends(account) < 2; i++) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }, AbstractController.ControllerType.MESSAGING_CONTROLLER);
        K9.app.getMessagingController(account).checkMail(new ActivityListener());

        runChecks();

        assertEquals(SetupFinishActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /** The check's sends in the account's command queue. */
    private static int queuedSends(Account account) {
        int sends = 0;
        try {
            Field queue = CommandManager.class.getDeclaredField("commandQueue");
            queue.setAccessible(true);
            for (Object command : (Collection<?>) queue.get(K9.app.getCommandManager(account.getUuid()))) {
                sends += ((Command) command).listener instanceof CheckingSetupIntentService$1 ? 1 : 0;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return sends;
    }

    @Test
    public void theExchangeCheckEndsWhenTheInboxSyncFails() throws Exception {
        fillInExchange();
        runChecks(3);

        eas.stop();
        runChecks();

        assertEquals(SetupFinishActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOutgoingStepShownAgainKeepsItsAuthenticationTypeAndPort() throws Exception {
        fillInIncoming("secret");
        ((IcsSpinner) setup.findViewById(R.id.account_setup_auth_type)).setSelection(OutgoingSetupFragment.AuthenticationType.CRAM_MD5.ordinal());
        server(greenMail.getSmtp().getPort());

        runChecks();

        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(TransactionType.OUTGOING.name()).isVisible());
        assertEquals(OutgoingSetupFragment.AuthenticationType.CRAM_MD5,
                ((IcsSpinner) setup.findViewById(R.id.account_setup_auth_type)).getSelectedItem());
        Taps.tap(setup.findViewById(R.id.account_setup_advanced));
        assertEquals(String.valueOf(greenMail.getSmtp().getPort()),
                ((EditText) setup.findViewById(R.id.account_setup_port)).getText().toString());
        click(R.id.account_setup_next);
        assertTrue(setup.getAccount().getTransportUri(), setup.getAccount().getTransportUri().startsWith("smtp://CRAM_MD5:"));
    }
}
