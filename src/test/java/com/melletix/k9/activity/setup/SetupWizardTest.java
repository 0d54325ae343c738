package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.meldetro.securemail.R;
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

    /** Picks the account type in the dialog the wizard opens with. */
    private void chooseType(SetupActivity.SetupMode mode) {
        ((SetupActivity.AccountTypeSetupFragmentDialog) setup.getSupportFragmentManager()
                .findFragmentByTag("account_type_dialog")).onItemClick(null, null, mode.ordinal(), mode.ordinal());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        idle();
    }

    /** Runs the server check the checking step starts, one service call after the other. */
    private void runChecks() {
        Intent intent;
        while ((intent = shadowOf(setup).getNextStartedService()) != null) {
            if (CheckingSetupIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(CheckingSetupIntentService.class, intent).create().get().onHandleIntent(intent);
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
    private void setUpImap(String password) {
        chooseType(SetupActivity.SetupMode.INTERNET);
        type(R.id.account_setup_email, "alice@example.com");
        type(R.id.account_setup_password, password);
        click(R.id.account_setup_manual);
        click(R.id.account_setup_next);
        server(greenMail.getImap().getPort());
        server(greenMail.getSmtp().getPort());
        runChecks();
    }

    /** Fills in an incoming or outgoing server step without encryption and goes on. */
    private void server(int port) {
        type(R.id.account_setup_server, "127.0.0.1");
        ((IcsSpinner) setup.findViewById(R.id.account_setup_security_type)).setSelection(0);
        type(R.id.account_setup_port, String.valueOf(port));
        click(R.id.account_setup_next);
    }

    @Test
    public void imapAccountIsSetUpAgainstGreenMail() {
        setUpImap("secret");

        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        assertFalse(account.isSetup2());
        // the rest of the wizard: options, then names, then the account's message list
        Activity options = next(next(setup, SetupFinishActivity.class), AccountSetupOptions.class);
        options.findViewById(R.id.next).performClick();
        Activity names = next(options, AccountSetupNames.class);
        ((EditText) names.findViewById(R.id.account_name)).setText("Alice");
        names.findViewById(R.id.next).performClick();
        assertEquals(MessageListActivity.class.getName(), shadowOf(names).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Alice", Preferences.getPreferences(K9.app).getAccount(account.getUuid()).getNameAndSurname().name);
    }

    @Test
    public void aWrongPasswordIsReportedAndTheIncomingStepShownAgain() {
        setUpImap("wrong");

        assertEquals(setup.getString(R.string.account_setup_check_settings_error_authentication),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_message)).getText().toString());
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(TransactionType.INCOMING.name()).isVisible());
        assertNull(shadowOf(setup).getNextStartedActivity());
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
    public void exchangeAccountIsSetUpAgainstTheStandIn() {
        chooseType(SetupActivity.SetupMode.EXCHANGE);
        type(R.id.account_setup_email, "bob@example.com");
        type(R.id.account_setup_password, "secret");
        click(R.id.account_setup_manual);
        click(R.id.account_setup_next);
        type(R.id.account_setup_username, "bob");
        server(eas.getPort());

        runChecks();

        Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
        assertTrue(account.supportsEas());
        assertFalse(account.isSetup2());
        assertEquals(SetupFinishActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
