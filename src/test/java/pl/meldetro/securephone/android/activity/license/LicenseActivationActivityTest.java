package pl.meldetro.securephone.android.activity.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.licence.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivationActivityTest {

    private LicenceServer server;

    @Before
    public void startServer() throws Exception {
        server = new LicenceServer(18391);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private LicenseActivationActivity open() {
        return Robolectric.buildActivity(LicenseActivationActivity.class, new Intent(
                "pl.meldetro.securephone.android.activity.license.LicenseActivationActivity.ACTION_ACTIVATE"))
                .setup().get();
    }

    @Test
    public void activationCodeIsSentAndTheRefusalShown() throws Exception {
        LicenseActivationActivity activity = open();
        activity.codeInput.setText("ABCD-1234");
        activity.positiveButton.performClick();

        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, server.getRequests().size());
        assertTrue(server.getRequests().get(0).contains("activationCode=ABCD-1234"));
        assertEquals(activity.getString(R.string.license_activation_err_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.positiveButton.isEnabled());
    }

    @Test
    public void emptyCodeIsNotSent() throws Exception {
        LicenseActivationActivity activity = open();
        activity.positiveButton.performClick();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(server.getRequests().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_dialog_layout_root).getVisibility());
    }
}
