package pl.meldetro.securephone.android.activity.license;

import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.securephone.inapp.Shop;

/**
 * Takes the shop's word on billing and shows the chosen product again with it.
 */
class ShopStartListener implements Shop.StartListener {

    private final BuyLicenceActivity activity;

    ShopStartListener(BuyLicenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShopStarted(boolean billingSupported) {
        activity.billingSupported = billingSupported;
        if (activity.productAdapter.getCount() > 0) {
            activity.updateProduct((LicenseProduct) activity.productAdapter.getItem(0));
        }
    }
}
