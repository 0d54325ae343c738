/*
 * Reacts to purchase state changes from the in-app shop by announcing every feature of the bought
 * product and then confirming the purchase. Refunded or canceled purchases are only confirmed, an
 * ERROR state becomes a ShoppingException, and any other state is ignored. The remaining
 * callbacks, including confirmPurchase and preservePurchase, have empty bodies here.
 */
package pl.meldetro.securemail.profeatures;

import android.app.Activity;

import com.melletix.k9.MLog;

import pl.meldetro.securephone.inapp.ActivationResult;
import pl.meldetro.securephone.inapp.PurchaseHandler;
import pl.meldetro.securephone.inapp.PurchaseListener;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingException;

public class ProFeaturePurchaseHandler extends PurchaseHandler {

    private Activity activity;
    private ProFeatureChecker featureChecker;

    public ProFeaturePurchaseHandler(Activity activity, Shop shop, ProFeatureChecker featureChecker) {
        this.activity = activity;
        this.featureChecker = featureChecker;
    }

    @Override
    public void onNewPurchases(int total) {
        // nothing
    }

    @Override
    public void onPurchaseStateChanged(Shop.ShopProduct shopProduct) throws ShoppingException {

        MLog.debug(MLog.getTag(this), "onPurchaseStateChanged: " + shopProduct);

        if (shopProduct.purchaseState == Shop.PurchaseState.PURCHASED || shopProduct.purchaseState == Shop.PurchaseState.ALREADY_ENTITLED) {
            // even if already entitled, we treat it as if the purchase was performed

            ProFeatureProduct product = ProFeatureProduct.getProductForSKU(shopProduct.sku);
            // An SKU with no matching ProFeatureProduct aborts before any feature is announced and
            // is reported as ERR_UNSUPPORTED_PRODUCT.
            if (product == null) {
                MLog.error(MLog.getTag(this), "Unsupported product purchased! " + shopProduct.sku);
                throw new ShoppingException(ActivationResult.ERR_UNSUPPORTED_PRODUCT);
            }
            for (ProFeature feature : product.proFeatures) {
                // The product's display name, resolved from nameResId, is passed with the checker
                // for each feature, so a product with two features is announced twice.
                ProFeatureNotifier.announce(featureChecker, activity, feature, activity.getString(product.nameResId));
            }

            confirmPurchase(shopProduct);
        } else {
            // Refunded and canceled purchases are just confirmed
            if (shopProduct.purchaseState == Shop.PurchaseState.REFUNDED || shopProduct.purchaseState == Shop.PurchaseState.CANCELED) {
                confirmPurchase(shopProduct);
            } else if (shopProduct.purchaseState == Shop.PurchaseState.ERROR) {
                // ERROR is the only state that throws; states other than the five tested here fall
                // through with no effect.
                throw new ShoppingException(ActivationResult.ERR_UNKNOWN);
            }
        }
    }

    @Override
    public void resumeUnhandledPurchases(PurchaseListener purchaseListener) {
        // nothing
    }

    @Override
    protected void confirmPurchase(Shop.ShopProduct shopProduct) {
        // nothing
    }

    @Override
    protected void preservePurchase(Shop.ShopProduct shopProduct) {
        // nothing
    }
}
