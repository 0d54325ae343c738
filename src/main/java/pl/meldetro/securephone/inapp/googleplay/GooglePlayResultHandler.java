/*
 * Reads Google Play's answer to a buy intent. Shop.purchase stores the request and starts the
 * intent with REQUEST_CODE. handleActivityResult takes that request back once, sorts the response
 * into cancelled, already owned, error or bought, and reports the state to the listener. Bought
 * purchases are filled in by parsePurchase, which Shop.refreshPurchases also calls without a
 * request.
 */
package pl.meldetro.securephone.inapp.googleplay;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import pl.meldetro.securephone.inapp.ActivationResult;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShopListener;
import pl.meldetro.securephone.inapp.ShoppingException;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Reads Google Play's answer to a purchase (the result of the buy intent).
 */
public class GooglePlayResultHandler {

    /**
     * Results arriving with any other request code are not this shop's and are ignored.
     */
    public static final int REQUEST_CODE = 10001;

    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

    /**
     * The product bought, or null when the result is not the shop's or nothing was bought; the
     * listener hears the purchase state either way.
     */
    public static Shop.ShopProduct handleActivityResult(int requestCode, int resultCode, Intent data, ShopListener listener)
            throws ShoppingException {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        // Taking the request clears it, so a later result cannot reuse it. When nothing is
        // pending, an empty product is used so the listener still receives one.
        Shop.ShopProduct request = ShoppingMall.shop().takePendingRequest();
        if (request == null) {
            request = new Shop.ShopProduct();
        }
        // Missing data gives -1, which is not a known response code and ends as an error. Data
        // without the extra counts as OK.
        int response = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        // Cancellation is checked first, so RESULT_CANCELED wins over any response code.
        if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
            request.purchaseState = Shop.PurchaseState.CANCELED;
            listener.onPurchaseStarted(request, Shop.PurchaseState.CANCELED);
            return null;
        }
        // No purchase data is read here, so the returned product holds only what the request had.
        if (response == RESPONSE_ITEM_ALREADY_OWNED) {
            request.purchaseState = Shop.PurchaseState.ALREADY_ENTITLED;
            listener.onPurchaseStarted(request, Shop.PurchaseState.ALREADY_ENTITLED);
            return request;
        }
        // When data is null, response is -1, so the check stops before data is used.
        if (response != RESPONSE_OK || data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
            request.purchaseState = Shop.PurchaseState.ERROR;
            listener.onPurchaseStarted(request, Shop.PurchaseState.ERROR);
            throw new ShoppingException(ActivationResult.ERR_UNKNOWN);
        }
        Shop.ShopProduct product = parsePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), request);
        listener.onPurchaseStarted(product, product.purchaseState);
        return product;
    }

    /** A purchase as the billing service writes it (JSON), over the request it answers (may be null). */
    public static Shop.ShopProduct parsePurchase(String purchaseData, Shop.ShopProduct request) throws ShoppingException {
        // Filling the request keeps its fields, such as the developer payload, wherever the JSON
        // has no value for them.
        Shop.ShopProduct product = request != null ? request : new Shop.ShopProduct();
        try {
            JSONObject o = new JSONObject(purchaseData);
            // A missing productId throws JSONException, which ends as a ShoppingException.
            product.sku = o.getString("productId");
            product.purchaseTime = o.optLong("purchaseTime");
            product.purchaseToken = o.optString("purchaseToken", null);
            product.developerPayload = o.optString("developerPayload", product.developerPayload);
            // optInt gives 0 when the field is missing, so such a purchase counts as PURCHASED.
            // Any value other than 0 or 1, such as 2, becomes REFUNDED.
            switch (o.optInt("purchaseState")) {
                case 0:
                    product.purchaseState = Shop.PurchaseState.PURCHASED;
                    break;
                case 1:
                    product.purchaseState = Shop.PurchaseState.CANCELED;
                    break;
                default:
                    product.purchaseState = Shop.PurchaseState.REFUNDED;
            }
        } catch (JSONException e) {
            throw new ShoppingException(ActivationResult.ERR_UNKNOWN);
        }
        return product;
    }
}
