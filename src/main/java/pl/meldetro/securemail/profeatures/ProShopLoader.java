package pl.meldetro.securemail.profeatures;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Loader that sets up the shared shop off the main thread. It caches the result so later starts
 * deliver it without reloading.
 */
public class ProShopLoader extends AsyncTaskLoader<Shop> {

    private final Context context;
    private Shop shop;

    public ProShopLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Shop loadInBackground() {
        Shop shop = ShoppingMall.getShop();
        shop.setUp(context);
        return shop;
    }

    @Override
    public void deliverResult(Shop data) {
        // Cached even when stopped, so the next onStartLoading can deliver it.
        shop = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // If we have already retrieved data, deliver it immediately
        if (shop != null) {
            deliverResult(shop);
        }

        // If there's changed data or no data at all, start an asynchronous load
        if (takeContentChanged() || shop == null) {
            // Reloads when content changed or nothing is cached. A cached shop is still delivered
            // first.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before dropping the cache, so a late result is not kept.
        onStopLoading();

        // Release data
        if (shop != null) {
            shop = null;
        }
    }
}
