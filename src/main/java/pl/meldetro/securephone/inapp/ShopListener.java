package pl.meldetro.securephone.inapp;

/**
 * Told of a purchase's steps. Calls may come from any thread.
 */
public interface ShopListener {

    void onPurchaseStarted(Shop.ShopProduct request, Shop.PurchaseState purchaseState);

    void onRestoreStarted(boolean started);

    void onHandlingStarted(Shop.ShopProduct request);

    void onHandlingEnded(Shop.ShopProduct request, ActivationResult result);
}
