package com.melletix.k9.mail.exchange.autodiscover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.setup.SetupActivity;
import com.melletix.k9.activity.setup.SetupWizardTest;
import com.melletix.k9.activity.setup.SetupListener.TransactionType;
import com.melletix.k9.mail.store.TrustManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.dns.DnsServer;
import pl.meldetro.stubs.eas.EasServer;

/**
 * Autodiscover from the set-up wizard's Exchange path: the DNS stand-in of the setting
 * autodiscoverDnsServer names the Exchange stand-in in the SRV record of the user's domain.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDiscoverTest {
    private DnsServer dns;
    private EasServer eas;
    private SetupActivity setup;

    @Before
    public void setUp() throws Exception {
        dns = new DnsServer();
        // the name the Exchange store logs in with: the address, without the guessed template's
        // leading backslash
        eas = new EasServer(0, "bob@example.com", "secret", true);
        eas.start();
        UserCaStore.userCa = serverCertificate(eas.getPort());
        // Android's own trust manager takes the user CAs too; the JVM's under Robolectric does not
        TrustManagerFactory.addCertificateChain("user", new X509Certificate[] {(X509Certificate) UserCaStore.userCa});
        Security.addProvider(new Provider("UserCa", "1", "Android's CA store with a user CA") {
            { put("KeyStore.AndroidCAStore", UserCaStore.class.getName()); }
        });
        dns.add(new SRVRecord(Name.fromString("_autodiscover._tcp.example.com."), DClass.IN, 60, 0, 0,
                eas.getPort(), Name.fromString("127.0.0.1.")));
        Preferences.getPreferences(K9.app).getSharedPreferences().edit()
                .putString("autodiscoverDnsServer", "127.0.0.1:" + dns.getPort()).commit();
        setup = Robolectric.setupActivity(SetupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        dns.stop();
        eas.stop();
        Security.removeProvider("UserCa");
    }

    /** Android's CA store (absent under Robolectric) holding a user CA: the stand-in's certificate. */
    public static class UserCaStore extends BcKeyStoreSpi.Std {
        static Certificate userCa;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            super.engineLoad(stream, password);
            try {
                engineSetCertificateEntry("user", userCa);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }
    }

    /** The self-signed certificate the stand-in shows, as a user would get it to install. */
    private static Certificate serverCertificate(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            return socket.getSession().getPeerCertificates()[0];
        }
    }

    private void discover(String password) throws Exception {
        SetupWizardTest.chooseType(SetupActivity.SetupMode.EXCHANGE);
        // the new mode's provider table comes from a loader on another thread, as a user waits for it
        java.lang.reflect.Field providers = SetupActivity.class.getDeclaredField("providers");
        providers.setAccessible(true);
        for (int i = 0; i < 300 && providers.get(setup) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) setup.findViewById(R.id.account_setup_email)).setText("bob@example.com");
        ((EditText) setup.findViewById(R.id.account_setup_password)).setText(password);
        setup.findViewById(R.id.account_setup_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        for (int i = 0; i < 300 && setup.getSupportFragmentManager().findFragmentByTag("auto_discover") != null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theStandInsServerIsFoundForTheUser() throws Exception {
        discover("secret");

        assertEquals("eas+ssl+://%5Cbob%40example.com:secret@127.0.0.1:" + eas.getPort(), setup.getAccount().getStoreUri());
        setup.getAccount().getRemoteStore().checkSettings();
    }

    @Test
    public void theServerOfTheLowestSrvPriorityIsTaken() throws Exception {
        // what an earlier case looked up is not remembered
        org.xbill.DNS.Lookup.getDefaultCache(DClass.IN).clearCache();
        // a less preferred server of the domain, which no longer answers
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        dns.add(new SRVRecord(Name.fromString("_autodiscover._tcp.example.com."), DClass.IN, 60, 10, 0,
                closed.getLocalPort(), Name.fromString("127.0.0.1.")));

        discover("secret");

        assertEquals("eas+ssl+://%5Cbob%40example.com:secret@127.0.0.1:" + eas.getPort(), setup.getAccount().getStoreUri());
    }

    @Test
    public void aRefusedPasswordEndsInTheManualStepsWithTheError() throws Exception {
        discover("wrong");

        assertEquals(setup.getString(R.string.dialog_warning_autodiscover_unsuccessful),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content_message)).getText().toString());
        assertTrue(setup.getSupportFragmentManager().findFragmentByTag(TransactionType.INCOMING.name()).isVisible());
    }
}
