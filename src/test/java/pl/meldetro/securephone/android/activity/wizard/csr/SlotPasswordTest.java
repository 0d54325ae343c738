package pl.meldetro.securephone.android.activity.wizard.csr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.math.BigInteger;
import java.security.SecureRandom;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.client.RemoteKeySlot;
import pl.meldetro.securephone.remote.client.SecurePhoneClient;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;
import pl.meldetro.securephone.remote.filter.SlotAndFactoryNameFilterInfo;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.stubs.ca.CaServer;

/**
 * A slot set up on the new slot screen with a password: once locked, its key serves the mail
 * side's client only after the slot is authorized with that password.
 */
@RunWith(RobolectricTestRunner.class)
public class SlotPasswordTest {
    private static final byte[] BLOCK = {1, 2, 3};

    @Test
    public void lockedSlotOpensOnlyWithItsPassword() throws Exception {
        CaServer ca = new CaServer(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("smimelib", Context.MODE_PRIVATE).edit()
                .putString("certificate_server", ca.getAddress()).commit();
        RemoteAndroidConfigurationProvider provider = (RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance();
        for (int i = 0; i < 100 && !provider.isClientConnected(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AddNewSlotActivity add = Robolectric.buildActivity(AddNewSlotActivity.class,
                SecurePhoneHelper.createAddNewSlotIntent("ann@example.com")).setup().get();
        ((EditText) add.findViewById(R.id.certwizard_password)).setText("secret1");
        ((EditText) add.findViewById(R.id.certwizard_retype_password)).setText("secret1");
        add.findViewById(R.id.next).performClick();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ca.stop();

        SecurePhoneClient client = provider.getClient();
        RemoteKeySlot slot = client.getOwnKeyStore().getKeySlot(new SlotAndFactoryNameFilterInfo("SOFTWARE", "SOFTWARE"));
        assertNotNull(slot.decrypt(BLOCK));
        client.getOwnKeyStore().lock();
        assertRefused(slot);

        client.setClientPin(new ClientInfo(0), "secret2");
        try {
            client.authorizeSlot(slot, 0);
            fail("wrong password accepted");
        } catch (SecurePhoneException expected) {
        }
        assertRefused(slot);

        client.setClientPin(new ClientInfo(0), "secret1");
        client.authorizeSlot(slot, 0);
        assertNotNull(slot.decrypt(BLOCK));
        client.lockSlot(slot);
        assertRefused(slot);

        // another app bound to the service has set no PIN of its own
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        try {
            client.authorizeSlot(slot, 0);
            fail("another client's PIN used");
        } catch (SecurePhoneException expected) {
        }
        ShadowBinder.setCallingUid(Process.myUid());

        client.authorizeSlot(slot, 0);
        client.getOwnKeyStore().setAutoLock(true);
        assertNotNull(slot.decrypt(BLOCK));
        assertRefused(slot);
    }

    @Test
    public void slotKeepsItsPasswordOnlyForItsOwnKey() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
        AsymmetricKeyParameter key = generator.generateKeyPair().getPrivate();
        SoftwareSlot slot = new SoftwareSlot("s");
        slot.setKey(null, key, "secret1");
        slot.setKey(null, slot.getPrivateKey());
        slot.lock();
        assertTrue(slot.isLocked());

        slot.unlock("secret1");
        slot.setKey(null, generator.generateKeyPair().getPrivate());
        slot.lock();
        assertNotNull(slot.openKey());

        slot.setKey(null, key, "secret1");
        slot.setKey(null, null);
        slot.unlock("secret1");
        assertNull(slot.getPrivateKey());
    }

    private static void assertRefused(RemoteKeySlot slot) {
        try {
            slot.decrypt(BLOCK);
            fail("locked slot used");
        } catch (SecurePhoneException expected) {
        }
    }
}
