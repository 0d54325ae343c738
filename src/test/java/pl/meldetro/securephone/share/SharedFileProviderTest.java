package pl.meldetro.securephone.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedFileProviderTest {

    @Test
    public void fileIsServedUnderItsHashAndRefusedUnderAnother() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SharedFileProvider.class, "pl.meldetro.securephone.sharefileprovider");
        File dir = context.getDir("share_certificate_directory", Context.MODE_PRIVATE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "alice.cer"))) {
            out.write("certificate".getBytes());
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(), "HmacSHA1"));
        String hash = new BigInteger(mac.doFinal("alice.cer".getBytes())).abs().toString();

        ContentResolver resolver = context.getContentResolver();
        try (InputStream in = resolver.openInputStream(Uri.parse("content://pl.meldetro.securephone.sharefileprovider/" + hash + "/alice.cer"))) {
            assertEquals("certificate", new String(in.readAllBytes()));
        }
        try {
            resolver.openInputStream(Uri.parse("content://pl.meldetro.securephone.sharefileprovider/12345/alice.cer"));
            fail();
        } catch (FileNotFoundException refused) {
        }
    }
}
