package pl.meldetro.securephone.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.meldetro.securemail.profeatures.ActivationFeatureChecker;
import pl.meldetro.securemail.profeatures.ProFeature;
import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.googleplay.GooglePlayResultHandler;
import pl.meldetro.securephone.remote.ClientInfo;

@RunWith(RobolectricTestRunner.class)
public class ShopPurchaseTest {

    @Test
    public void productsHavePricesAndAPurchaseEndsUnpaid() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Shop shop = ShoppingMall.shop();
        for (LicenseProduct product : LicenseProduct.values()) {
            Shop.ShopProduct request = new Shop.ShopProduct();
            request.sku = product.getProductSku();
            assertNotNull(shop.consumeProduct(request).details.getPrice());
        }

        final List<Shop.PurchaseState> states = new ArrayList<Shop.PurchaseState>();
        ShopListener listener = new ShopListener() {
            public void onPurchaseStarted(Shop.ShopProduct request, Shop.PurchaseState state) { states.add(state); }
            public void onRestoreStarted(boolean started) {}
            public void onHandlingStarted(Shop.ShopProduct request) {}
            public void onHandlingEnded(Shop.ShopProduct request, ActivationResult result) {}
        };
        Shop.ShopProduct request = new Shop.ShopProduct();
        request.sku = LicenseProduct.SECURE_MAIL_1_YEAR.getProductSku();
        shop.purchase(host, request, ShoppingMall.purchaseFlow(host), listener);

        ShadowActivity.IntentForResult buy = shadowOf(host).getNextStartedActivityForResult();
        Activity payment = Robolectric.buildActivity(BillingActivity.class, buy.intent).setup().get();
        ShadowActivity paid = shadowOf(payment);
        Intent answer = paid.getResultIntent();

        assertNull(GooglePlayResultHandler.handleActivityResult(buy.requestCode, paid.getResultCode(), answer, listener));
        assertEquals(Shop.PurchaseState.CANCELED, states.get(0));
        shop.refreshPurchases(host);
        assertEquals(0, shop.getPurchases().size());
        assertFalse(LicenseController.getInstance(host).getLicenseInfo(new ClientInfo(0)).isValid());
        assertFalse(new ActivationFeatureChecker(host).isFeatureEnabled(ProFeature.UNLIMITED_ACCOUNTS));
    }
}
