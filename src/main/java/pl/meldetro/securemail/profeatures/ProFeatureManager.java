/*
 * Lazily builds and caches, in static fields, one feature checker and one purchase handler shared
 * by every caller in the process.
 */
package pl.meldetro.securemail.profeatures;

import android.app.Activity;
import android.content.Context;

import pl.meldetro.securephone.inapp.PurchaseHandler;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Keeps track of features and pro features
 */
public class ProFeatureManager {
    private static ProFeatureChecker featureChecker = null;
    private static PurchaseHandler purchaseHandler = null;

    /**
     * The composite gets the context, preference and activation checkers in that order; only the
     * context from the first call is used, and later arguments are ignored.
     */
    public static ProFeatureChecker getFeatureChecker(Context context) {
        if (featureChecker == null) {
            ContextFeatureChecker contextFeatureChecker = new ContextFeatureChecker(context);
            PreferenceProFeatureChecker preferenceFeatureChecker = new PreferenceProFeatureChecker(context);
            ActivationFeatureChecker activationFeatureChecker = new ActivationFeatureChecker(context);

            CompositeFeatureChecker checker = new CompositeFeatureChecker();
            checker.add(contextFeatureChecker);
            checker.add(preferenceFeatureChecker);
            checker.add(activationFeatureChecker);

            featureChecker = checker;
        }
        return featureChecker;
    }

    public static PurchaseHandler getPurchaseHandler(Activity activity) {
        if (purchaseHandler == null) {
            Shop shop = ShoppingMall.getShop();
            shop.setUp(activity);
            // The handler gets its own PreferenceProFeatureChecker, not the cached composite; the
            // shop is set up and the activity bound only on the first call.
            purchaseHandler = new ProFeaturePurchaseHandler(activity, shop, new PreferenceProFeatureChecker(activity));
        }
        return purchaseHandler;
    }

}
