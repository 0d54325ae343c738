package pl.meldetro.securephone.inapp;

/**
 * Turns the purchases the shop reports into what they buy.
 */
public abstract class PurchaseHandler {

    public abstract void onNewPurchases(int total);

    public abstract void onPurchaseStateChanged(Shop.ShopProduct shopProduct) throws ShoppingException;

    public abstract void resumeUnhandledPurchases(PurchaseListener purchaseListener);

    /** Tells the shop the purchase is handled. */
    protected abstract void confirmPurchase(Shop.ShopProduct shopProduct);

    /** Keeps a purchase that could not be handled yet, for resumeUnhandledPurchases. */
    protected abstract void preservePurchase(Shop.ShopProduct shopProduct);
}
