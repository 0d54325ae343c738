package pl.meldetro.securephone.inapp;

import android.content.Context;

import pl.meldetro.securephone.android.license.LicenseController;

/**
 * Turns a licence purchase into a licence through the licence controller and tells the attached
 * listener how it ended.
 */
public class PurchaseFlow {

    private final Context context;
    private final boolean prolongation;
    private ShopListener listener;

    PurchaseFlow(Context context, boolean prolongation) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prolongation = prolongation;
    }

    public void attach(ShopListener listener) {
        this.listener = listener;
    }

    public ActivationResult handle(Shop.ShopProduct product) {
        ActivationResult result = LicenseController.getInstance(context).activatePurchase(product, prolongation);
        if (listener != null) {
            listener.onHandlingEnded(product, result);
        }
        return result;
    }
}
