package pl.meldetro.securemail.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.profeatures.ProFeature;
import pl.meldetro.securemail.profeatures.ProFeatureManager;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.service.SecurePhoneService;

@RunWith(RobolectricTestRunner.class)
public class MSMLicenseManagementActivityTest {

    @Test
    public void proFeaturesAreListedWithPricesAndStayLockedAfterAnUnpaidPurchase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(SecurePhoneService.class.getName()).setComponent(new ComponentName(app, SecurePhoneService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(SecurePhoneService.class, bind).create().get().onBind(bind));
        new RemoteAndroidConfigurationProvider(app);
        MSMLicenseManagementActivity activity = Robolectric.buildActivity(MSMLicenseManagementActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.pro_features_list);
        String name = activity.getString(R.string.pro_feature_product_unlimited_accounts);
        for (int i = 0; i < 100 && !rowName(list).endsWith(")"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(name + " (1.00 EUR)", rowName(list));

        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity payment = shadowOf(Robolectric.buildActivity(BillingActivity.class, buy.intent).setup().get());
        shadowOf(activity).receiveResult(buy.intent, payment.getResultCode(), payment.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.inapp_purchase_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(ProFeatureManager.getFeatureChecker(activity).isFeatureAvailable(ProFeature.UNLIMITED_ACCOUNTS));
        assertTrue(list.getChildAt(0).findViewById(R.id.pro_feature_product_buy_button).getVisibility() == View.VISIBLE);
    }

    private static String rowName(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.pro_feature_product_name)).getText().toString();
    }
}
