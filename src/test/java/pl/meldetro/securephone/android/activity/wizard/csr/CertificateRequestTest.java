package pl.meldetro.securephone.android.activity.wizard.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.meldetro.contrib.bc.selector.EmailCertSelector;
import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.android.activity.certmanager.CertificateManagerActivity;
import pl.meldetro.securephone.android.crypto.CertificateImportHelper;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;
import pl.meldetro.securephone.remote.smimelib.RemoteRootCertStoreWrapper;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.stubs.ca.CaServer;

/**
 * From the program's start (the mail side bound to the key store service): an empty slot of the
 * certificate manager is set up with a password, its certificate requested from the CA stand-in,
 * listed by the manager and by the mail side's key store, and its status taken from the CA's OCSP
 * responder, before and after the CA revokes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateRequestTest {
    private CaServer ca;

    @Before
    public void caOnLoopbackIsTheCertificateServer() throws Exception {
        ca = new CaServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("smimelib", Context.MODE_PRIVATE).edit()
                .putString("certificate_server", ca.getAddress()).commit();
    }

    @After
    public void stopCa() {
        ca.stop();
    }

    @Test
    public void emptySlotGetsAnIssuedCertificateWhoseRevocationTheManagerShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100 && !(SmimeLibrary.getCertificateStore() instanceof RemoteRootCertStoreWrapper); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(((RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance()).isClientConnected());
        CertificateImportHelper.importRootCertificate(ca.getCaCertificate(), (ok, names, error) -> { });

        ActivityController<CertificateManagerActivity> manager = Robolectric.buildActivity(CertificateManagerActivity.class,
                SecurePhoneHelper.createCertificateManagerIntent()).setup();
        ListView list = (ListView) manager.get().findViewById(R.id.certificate_manager_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent addSlot = shadowOf(app).getNextStartedActivity();
        assertEquals(SecurePhoneHelper.createAddNewSlotIntent(null).getAction(), addSlot.getAction());

        AddNewSlotActivity add = Robolectric.buildActivity(AddNewSlotActivity.class, addSlot).setup().get();
        ((EditText) add.findViewById(R.id.editText1)).setText("ann@example.com");
        ((EditText) add.findViewById(R.id.certwizard_password)).setText("abc");
        ((EditText) add.findViewById(R.id.certwizard_retype_password)).setText("abc");
        add.findViewById(R.id.next).performClick();
        assertTrue(add.findViewById(R.id.next).isEnabled());

        ((EditText) add.findViewById(R.id.certwizard_password)).setText("secret1");
        ((EditText) add.findViewById(R.id.certwizard_retype_password)).setText("secret1");
        add.findViewById(R.id.next).performClick();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SlotKeystore slot = SmimeLibrary.getKeyStoreManager().getKeystores().get(0);
        assertEquals(ca.getCaCertificate().getSubject(), slot.getInitializationState().getIssuer());
        assertEquals(1, SmimeLibrary.getKeyStore().findCertificates(new EmailCertSelector("ann@example.com")).size());

        manager.pause().resume();
        assertEquals("ann@example.com", waitForStatus(list, R.drawable.ic_message_view_cert_ok).getText().toString());
        ca.revoke(slot.getInitializationState());
        manager.pause().resume();
        waitForStatus(list, R.drawable.ic_message_view_cert_revoked);
    }

    @Test
    public void unreachableCertificateServerLeavesTheSlotEmptyAndTheScreenOpen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("smimelib", Context.MODE_PRIVATE).edit()
                .putString("certificate_server", "http://127.0.0.1:1/").commit();
        AddNewSlotActivity add = Robolectric.buildActivity(AddNewSlotActivity.class,
                SecurePhoneHelper.createAddNewSlotIntent("bob@example.com")).setup().get();
        ((EditText) add.findViewById(R.id.certwizard_password)).setText("secret1");
        ((EditText) add.findViewById(R.id.certwizard_retype_password)).setText("secret1");
        add.findViewById(R.id.next).performClick();
        assertFalse(add.findViewById(R.id.next).isEnabled());
        for (int i = 0; i < 200 && !add.findViewById(R.id.next).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(add.findViewById(R.id.next).isEnabled());
        assertFalse(add.isFinishing());
        assertNull(SmimeLibrary.getKeyStoreManager().getKeystores().get(0).getInitializationState());
    }

    private static TextView waitForStatus(ListView list, int icon) throws InterruptedException {
        TextView text = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            text = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
            if (text.getCompoundDrawables()[0] != null && shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId() == icon) {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("status icon " + icon + " not shown");
    }
}
