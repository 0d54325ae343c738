package pl.meldetro.securephone.inapp;

/**
 * Told when a purchase found by a refresh has been handled.
 */
public interface PurchaseListener {

    void onPurchaseHandled(Shop.ShopProduct product, ActivationResult result);

    /** Listens to nothing. */
    public static class NullPurchaseListener implements PurchaseListener {
        @Override
        public void onPurchaseHandled(Shop.ShopProduct product, ActivationResult result) {
        }
    }
}
