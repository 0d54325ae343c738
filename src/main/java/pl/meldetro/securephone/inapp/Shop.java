package pl.meldetro.securephone.inapp;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.googleplay.GooglePlayResultHandler;

/**
 * The Google Play shop: product details, purchases and the purchases the user owns, through the
 * billing service.
 */
public class Shop {

    public enum PurchaseState {
        PURCHASED, ALREADY_ENTITLED, CANCELED, REFUNDED, ERROR
    }

    /** What the shop says about a product. */
    public static class ProductDetails {
        private final String price;

        public ProductDetails(String price) {
            this.price = price;
        }

        public String getPrice() {
            return price;
        }
    }

    /** A product asked for or bought, and what the shop said about it. */
    public static class ShopProduct {
        public String sku;
        public String developerPayload;
        public String transactionCode;
        public Object otherData;
        public PurchaseState purchaseState;
        public long purchaseTime;
        public String purchaseToken;
        public ProductDetails details;

        @Override
        public String toString() {
            return "ShopProduct[" + sku + " " + purchaseState + "]";
        }
    }

    /** Told whether billing can be used, once the shop has started. */
    public interface StartListener {
        void onShopStarted(boolean billingSupported);
    }

    private final InAppBillingService billing = InAppBillingService.getInstance();
    private final List<ShopListener> listeners = new CopyOnWriteArrayList<ShopListener>();
    private final Map<String, ProductDetails> details = new HashMap<String, ProductDetails>();
    private final List<ShopProduct> purchases = new ArrayList<ShopProduct>();
    private ShopProduct pendingRequest;

    public void addListener(ShopListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<ShopListener> getListeners() {
        return listeners;
    }

    public void setUp(Context context) {
        billing.bind(context);
    }

    public void start(Activity activity, StartListener startListener) {
        setUp(activity);
        startListener.onShopStarted(billing.isBillingSupported());
    }

    /** Fetches the details of the product, for consumeProduct. */
    public synchronized void prepare(ShopProduct product) {
        String price = billing.getSkuPrice(product.sku);
        if (price != null) {
            details.put(product.sku, new ProductDetails(price));
        }
    }

    /** The product with the details known for its SKU (null when none are known). */
    public synchronized ShopProduct consumeProduct(ShopProduct product) {
        if (!details.containsKey(product.sku)) {
            prepare(product);
        }
        product.details = details.get(product.sku);
        return product;
    }

    /** Asks the billing service to buy the product; the answer comes to the activity's onActivityResult. */
    public synchronized void purchase(Activity activity, ShopProduct product, PurchaseFlow flow, ShopListener listener) {
        addListener(listener);
        if (flow != null) {
            flow.attach(listener);
        }
        pendingRequest = product;
        activity.startActivityForResult(billing.getBuyIntent(activity, product.sku, product.developerPayload),
                GooglePlayResultHandler.REQUEST_CODE);
    }

    /** The request the last purchase was started with; taken once. */
    public synchronized ShopProduct takePendingRequest() {
        ShopProduct request = pendingRequest;
        pendingRequest = null;
        return request;
    }

    /** Reads again the purchases the user owns. */
    public void refreshPurchases(Context context) {
        setUp(context);
        List<ShopProduct> owned = new ArrayList<ShopProduct>();
        for (String data : billing.getPurchases()) {
            try {
                owned.add(GooglePlayResultHandler.parsePurchase(data, null));
            } catch (ShoppingException e) {
                // a purchase that cannot be read is not owned
            }
        }
        synchronized (this) {
            purchases.clear();
            purchases.addAll(owned);
        }
    }

    public synchronized List<ShopProduct> getPurchases() {
        return new ArrayList<ShopProduct>(purchases);
    }

    public void dispose() {
        listeners.clear();
    }

    public int getTitleResId() {
        return R.string.shop_google_play;
    }

    public int getNameResId() {
        return getTitleResId();
    }

    public int getShopNameResId() {
        return getTitleResId();
    }

    public int getStringResourceId() {
        return getTitleResId();
    }

    /** The image of the buy button. */
    public int getIconResId() {
        return R.drawable.ic_license_buy;
    }

    public int getBillingStatus() {
        return getIconResId();
    }

    /** The shop's page of an application package. */
    public String getStoreUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    public String getStoreUri(String packageName) {
        return getStoreUrl(packageName);
    }

    public String getPackageUrl(String packageName) {
        return getStoreUrl(packageName);
    }
}
