/*
 * Re-reads the purchases the user owns from the shop returned by ShoppingMall.shop(). Each one
 * whose SKU names a known licence product is marked as a prolongation and passed to the
 * prolongation flow. It runs synchronously, so callers such as ProlongationPurchaseTask run it off
 * the main thread.
 */
package pl.meldetro.securephone.android.activity.license;

import android.content.Context;

import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Reads the purchases the user owns again and has each licence bought granted as a prolongation.
 */
class ProlongationRestoreTask implements Runnable {

    private final Context context;

    ProlongationRestoreTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Shop shop = ShoppingMall.shop();
        // Refreshing first makes getPurchases reflect the store's current list rather than
        // whatever was cached before.
        shop.refreshPurchases(context);
        for (Shop.ShopProduct product : shop.getPurchases()) {
            // SKUs that LicenseProduct does not recognise are skipped, so other in-app items never
            // reach the licence flow.
            if (LicenseProduct.fromSKU(product.sku) != null) {
                // TRUE in otherData is the same marker PurchaseTask reads to choose the
                // prolongation flow over the plain purchase flow.
                product.otherData = Boolean.TRUE;
                ShoppingMall.prolongationFlow(context).handle(product);
            }
        }
    }
}
