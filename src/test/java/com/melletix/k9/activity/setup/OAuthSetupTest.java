package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.ExchangeServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.oauth.OAuthServer;

/**
 * A Google address's incoming settings go through the sign-in page (the stand-in on loopback),
 * whose code is kept on the account before the server check runs against GreenMail.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSetupTest {
    private GreenMail greenMail;
    private OAuthServer oauth;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        greenMail.setUser("alice@gmail.com", "alice@gmail.com", "secret");
        oauth = new OAuthServer(0);
        String address = "http://127.0.0.1:" + oauth.getPort() + "/o/oauth2/auth";
        Preferences.getPreferences(K9.app).getSharedPreferences().edit()
                .putString("oauthConsentUrl", address).putString("connectivityCheckUrl", address).commit();
    }

    @After
    public void tearDown() {
        greenMail.stop();
        oauth.stop();
    }

    @Test
    public void theWizardTakesAGmailAddressToTheSignIn() throws Exception {
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        SetupWizardTest.chooseType(SetupActivity.SetupMode.INTERNET);
        // the known providers come from a loader on another thread, as a user waits for them
        Field providers = SetupActivity.class.getDeclaredField("providers");
        providers.setAccessible(true);
        ExchangeServer.await(() -> providers.get(setup) != null);
        ((EditText) setup.findViewById(R.id.account_setup_email)).setText("alice@gmail.com");
        ((EditText) setup.findViewById(R.id.account_setup_password)).setText("secret");
        setup.findViewById(R.id.account_setup_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = (WebView) setup.findViewById(R.id.account_oauth_setup_consent);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + oauth.getPort() + "/"));
    }

    @Test
    public void signInCodeIsKeptAndTheAccountChecked() throws Exception {
        Preferences prefs = Preferences.getPreferences(K9.app);
        Account account = prefs.newAccount("alice@gmail.com");
        account.setEmail("alice@gmail.com");
        account.setStoreUri("imap://PLAIN:alice%40gmail.com:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice%40gmail.com:secret@127.0.0.1:" + greenMail.getSmtp().getPort());
        prefs.saveAccount(account);
        // the incoming server step as the message list opens it
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()
                .putExtra("extra_transaction_type", SetupListener.TransactionType.INCOMING.ordinal())
                .putExtra("extra_account_uuid", account.getUuid())).setup().get();
        settings.findViewById(R.id.account_setup_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the sign-in as the web view does it: the page's form sent with the address, then the redirect
        WebView web = (WebView) settings.findViewById(R.id.account_oauth_setup_consent);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith("http://127.0.0.1:" + oauth.getPort() + "/"));
        HttpURLConnection signIn = (HttpURLConnection) new URL(page + "&Email=alice%40gmail.com").openConnection();
        signIn.setInstanceFollowRedirects(false);
        String redirect = signIn.getHeaderField("Location");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(settings).getNextStartedService()) != null) {
            if (CheckingSetupIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(CheckingSetupIntentService.class, intent).create().get().onHandleIntent(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        assertEquals(redirect.substring(redirect.indexOf("code=") + 5), account.getPreferences().getOAuthToken());
        assertEquals(settings.getString(R.string.account_setup_check_settings_success),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_message)).getText().toString());
    }
}
