package pl.meldetro.securephone.android.activity.license;

import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Turns a paid purchase into a licence, through the flow it was bought in (the prolongation
 * flow when the request says so); the flow reports to the screen.
 */
class PurchaseTask implements Runnable {

    private final BuyLicenceActivity activity;
    private final Shop.ShopProduct product;

    PurchaseTask(BuyLicenceActivity activity, Shop.ShopProduct product) {
        this.activity = activity;
        this.product = product;
    }

    @Override
    public void run() {
        boolean prolongation = Boolean.TRUE.equals(product.otherData);
        (prolongation ? ShoppingMall.prolongationFlow(activity) : ShoppingMall.purchaseFlow(activity)).handle(product);
    }
}
