package pl.meldetro.securephone.inapp;

import android.content.Context;

/**
 * Hands out the shop the application sells through and the flows that handle what is bought.
 */
public class ShoppingMall {

    private static Shop shop;
    private static PurchaseFlow purchaseFlow, prolongationFlow;

    public static synchronized Shop shop() {
        if (shop == null) {
            shop = new Shop();
        }
        return shop;
    }

    public static Shop getShop() {
        return shop();
    }

    /** Handles a licence bought. */
    public static synchronized PurchaseFlow purchaseFlow(Context context) {
        if (purchaseFlow == null) {
            purchaseFlow = new PurchaseFlow(context, false);
        }
        return purchaseFlow;
    }

    /** Handles a licence bought to prolong the current one. */
    public static synchronized PurchaseFlow prolongationFlow(Context context) {
        if (prolongationFlow == null) {
            prolongationFlow = new PurchaseFlow(context, true);
        }
        return prolongationFlow;
    }
}
