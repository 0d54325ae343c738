package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service (not available off a device with Google
 * Play). It answers every purchase unpaid: the buy intent opens BillingActivity, which returns
 * "user canceled", and the user owns nothing.
 */
public class InAppBillingService {

    private static final InAppBillingService instance = new InAppBillingService();

    public static InAppBillingService getInstance() {
        return instance;
    }

    /** Connects to the service; here there is nothing to connect to. */
    public void bind(Context context) {
    }

    public boolean isBillingSupported() {
        return true;
    }

    /** The price the store shows for a product. */
    public String getSkuPrice(String sku) {
        return sku == null ? null : "1.00 EUR";
    }

    /** The intent that asks the user to pay for the product; its result answers the purchase. */
    public Intent getBuyIntent(Context context, String sku, String developerPayload) {
        return new Intent(context, BillingActivity.class)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
    }

    /** The purchase data (JSON) of each product owned: none, as nothing is ever paid for. */
    public List<String> getPurchases() {
        return new ArrayList<String>();
    }
}
