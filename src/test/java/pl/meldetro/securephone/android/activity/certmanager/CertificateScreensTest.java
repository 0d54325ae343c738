package pl.meldetro.securephone.android.activity.certmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Date;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.activity.CertificateImportConfirmationDialogFragment;
import pl.meldetro.securephone.android.activity.wizard.backup.SoftwareKeystoreBackupActivity;
import pl.meldetro.securephone.android.activity.wizard.backup.SoftwareKeystoreRestoreActivity;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/** The certificate manager, its dialogs, and the key store backup screens over the program's software slot. */
@RunWith(RobolectricTestRunner.class)
public class CertificateScreensTest {
    private static AsymmetricCipherKeyPair keys;
    private static X509CertificateHolder alice;
    private SoftwareSlot slot;

    @Before
    public void aliceInTheProgramsSoftwareSlot() throws Exception {
        if (keys == null) {
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
            keys = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            org.bouncycastle.asn1.x509.AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
            alice = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE, new Date(now - 60000),
                    new Date(now + 86400000L), new X500Name("CN=Alice"), SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keys.getPublic()))
                    .build(new BcRSAContentSignerBuilder(sigAlg, new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg)).build(keys.getPrivate()));
        }
        slot = (SoftwareSlot) SmimeLibrary.getKeyStoreManager().getKeystores().get(0).getSlot();
        slot.setKey(alice, keys.getPrivate());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The message list's menu opens the manager only with a licence: without, its dialog offers the licence. */
    @Test
    public void managerIsBehindTheLicenceDialog() {
        Account account = Preferences.getPreferences(K9.app).newAccount("ann@example.com");
        account.setStoreUri("imap://ann:secret@127.0.0.1:3143");
        Preferences.getPreferences(K9.app).saveAccount(account);
        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(list).clickMenuItem(R.id.manage_certs);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ExchangeServer.texts(dialog.getWindow().getDecorView()).contains(list.getString(R.string.secure_phone_license_dialog_title)));
        dialog.findViewById(R.id.button_positive).performClick();
        assertEquals("pl.meldetro.securephone.lic.ClientLicenseManagementActivity.ACTION_VIEW",
                shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void managerListsTheSlotAndExportsItsKeyToAPkcs12File() throws Exception {
        CertificateManagerActivity activity = Robolectric.buildActivity(CertificateManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.certificate_manager_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("SOFTWARE", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Alice", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((ExportCertificateDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("export")).getDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("secret1");
        dialog.findViewById(R.id.button_positive).performClick();
        assertNotNull(((EditText) dialog.findViewById(R.id.editText1)).getError());

        ((EditText) dialog.findViewById(R.id.editText1)).setText("secret12");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("secret12");
        dialog.findViewById(R.id.button_positive).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "Alice.p12");
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        KeyStore exported = KeyStore.getInstance("PKCS12");
        exported.load(new FileInputStream(file), "secret12".toCharArray());
        assertNotNull(exported.getKey("SOFTWARE", "secret12".toCharArray()));
        assertEquals(alice, new X509CertificateHolder(exported.getCertificate("SOFTWARE").getEncoded()));
    }

    @Test
    public void wipeConfirmedEmptiesTheSlotShownByTheManager() {
        CertificateManagerActivity activity = Robolectric.buildActivity(CertificateManagerActivity.class).setup().get();
        KeyStoreWipeConfirmationDialogFragment.newInstance().show(activity.getSupportFragmentManager(), "wipe");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((KeyStoreWipeConfirmationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("wipe")).getDialog();
        dialog.findViewById(R.id.button_neutral).performClick();

        ListView list = (ListView) activity.findViewById(R.id.certificate_manager_list);
        assertEquals(activity.getString(R.string.certificate_manager_empty_slot),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText().toString());
    }

    /** Backup and Restore of the manager's menu start their screens, declared in the manifest; a wrong backup password keeps the restore step open. */
    @Test
    public void backupThenRestoreBringsTheKeyBack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CertificateManagerActivity manager = Robolectric.buildActivity(CertificateManagerActivity.class).setup().get();
        shadowOf(manager).clickMenuItem(1);
        SoftwareKeystoreBackupActivity backup = Robolectric.buildActivity(SoftwareKeystoreBackupActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        ((EditText) backup.findViewById(R.id.editText1)).setText("backup-pw");
        ((EditText) backup.findViewById(R.id.editText2)).setText("backup-pw");
        backup.findViewById(R.id.next).performClick();
        assertTrue(backup.isFinishing());

        slot.setKey(null, null);
        shadowOf(manager).clickMenuItem(2);
        SoftwareKeystoreRestoreActivity restore = Robolectric.buildActivity(SoftwareKeystoreRestoreActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup().get();
        ((EditText) restore.findViewById(R.id.editText1)).setText("wrong-pw");
        Taps.tap(restore.findViewById(R.id.next));
        assertFalse(restore.isFinishing());
        assertEquals("Keystore restore failed", ShadowToast.getTextOfLatestToast());
        ((EditText) restore.findViewById(R.id.editText1)).setText("backup-pw");
        restore.findViewById(R.id.next).performClick();

        assertEquals(alice, new SlotKeystore(slot).getInitializationState());
        assertEquals(((RSAKeyParameters) keys.getPrivate()).getExponent(), ((RSAKeyParameters) slot.getPrivateKey()).getExponent());
    }

    @Test
    public void confirmedOwnCertificateGoesToTheSlotHoldingItsKey() throws Exception {
        slot.setKey(null, keys.getPrivate());
        CertificateManagerActivity activity = Robolectric.buildActivity(CertificateManagerActivity.class).setup().get();
        final boolean[] result = new boolean[1];
        CertificateImportConfirmationDialogFragment.newInstance(alice, SmimeLibrary.getKeyStore(),
                new CertificateImportConfirmationDialogFragment.CertificateImportResultListener() {
                    public void onImportResult(boolean successful, String[] imported, String error) {
                        result[0] = successful;
                    }
                }).show(activity.getSupportFragmentManager(), "import");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((CertificateImportConfirmationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("import")).getDialog();
        dialog.findViewById(R.id.button_positive).performClick();

        assertTrue(result[0]);
        assertEquals(alice, new SlotKeystore(slot).getInitializationState());
    }
}
