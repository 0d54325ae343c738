package pl.meldetro.securephone.android.activity.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.android.vending.billing.BillingActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.service.SecurePhoneService;

@RunWith(RobolectricTestRunner.class)
public class BuyLicenceActivityTest {

    @Test
    public void listsTheProductsAndAPurchaseEndsUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(SecurePhoneService.class.getName()).setComponent(new ComponentName(app, SecurePhoneService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(SecurePhoneService.class, bind).create().get().onBind(bind));
        new RemoteAndroidConfigurationProvider(app);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyLicenceActivity.class)
                .putStringArrayListExtra("extra_license_products",
                        new ArrayList<String>(Arrays.asList("SECURE_PHONE_1_YEAR", "SECURE_MAIL_1_YEAR")));
        BuyLicenceActivity activity = Robolectric.buildActivity(BuyLicenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Spinner products = (Spinner) activity.findViewById(R.id.buy_item_type_spinner);
        assertEquals(2, products.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.buy_google_play_button).isEnabled());

        activity.findViewById(R.id.buy_google_play_button).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity payment = shadowOf(Robolectric.buildActivity(BillingActivity.class, buy.intent).setup().get());
        shadowOf(activity).receiveResult(buy.intent, payment.getResultCode(), payment.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.inapp_purchase_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(LicenseController.getInstance(activity).getLicenseInfo(new ClientInfo(0)).isValid());
    }
}
