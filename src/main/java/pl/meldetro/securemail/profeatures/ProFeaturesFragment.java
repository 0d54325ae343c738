/*
 * Shows the pro products in a list, loads their shop prices through ProShopLoader, and starts a
 * purchase when the user taps a product that is not yet fully unlocked. The host activity must
 * pass activity results to onPurchaseResult, which hands the shop's answer to ProFeatureManager's
 * purchase handler and refreshes the rows. updatePurchaseState replays the shop's known purchases
 * without the fragment and reports each one to a listener.
 */
package pl.meldetro.securemail.profeatures;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.ActivationResult;
import pl.meldetro.securephone.inapp.PurchaseListener;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShopListener;
import pl.meldetro.securephone.inapp.ShoppingException;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * The pro features on sale with their prices; a row's buy button buys it in the shop. The host
 * activity hands the shop's answer to onPurchaseResult.
 */
public class ProFeaturesFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Shop>,
        AdapterView.OnItemClickListener, ShopListener {

    ProFeatureChecker featureChecker;
    private ProFeaturesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The checker is fetched each time the view is built; onItemClick uses it to tell owned
        // products from ones still to buy.
        featureChecker = ProFeatureManager.getFeatureChecker(getActivity());
        ListView list = new ListView(getActivity());
        list.setId(R.id.pro_features_list);
        adapter = new ProFeaturesAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 produces the Shop, and onLoadFinished then fills in the adapter's prices.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Shop> onCreateLoader(int id, Bundle args) {
        return new ProShopLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Shop> loader, Shop shop) {
        adapter.loadPrices(shop);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Shop> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ProFeatureProduct product = adapter.getItemAt(position).product;
        // Tapping a product whose features are all enabled does nothing, so an owned product is
        // not bought twice.
        if (product.isFullyUnlocked(featureChecker)) {
            return;
        }
        Shop.ShopProduct request = new Shop.ShopProduct();
        request.sku = product.productId;
        // The request carries only the SKU; the shop reports progress back through this fragment's
        // ShopListener methods.
        ShoppingMall.getShop().purchase(getActivity(), request, null, this);
    }

    /** Handles what the shop answered to a purchase; false when the result was not the shop's. */
    public boolean onPurchaseResult(int requestCode, int resultCode, android.content.Intent data) {
        try {
            Shop.ShopProduct product = pl.meldetro.securephone.inapp.googleplay.GooglePlayResultHandler
                    .handleActivityResult(requestCode, resultCode, data, this);
            if (product != null) {
                // The purchase handler may throw ShoppingException, which the catch below turns
                // into a toast.
                ProFeatureManager.getPurchaseHandler(getActivity()).onPurchaseStateChanged(product);
            }
        } catch (ShoppingException e) {
            // A failure shows the message resource that its result carries.
            Toast.makeText(getActivity(), e.result.messageResId, Toast.LENGTH_LONG).show();
        }
        // Rows are refreshed on success and on failure alike, so their unlocked state is redrawn.
        adapter.notifyDataSetChanged();
        // Returns true only for the request code the result handler uses, so the host can route
        // other results elsewhere.
        return requestCode == pl.meldetro.securephone.inapp.googleplay.GooglePlayResultHandler.REQUEST_CODE;
    }

    /** Runs the purchases the shop last found through the pro feature purchase handler. */
    public static void updatePurchaseState(Activity activity, PurchaseListener listener) {
        for (Shop.ShopProduct product : ShoppingMall.getShop().getPurchases()) {
            // Purchases whose SKU names no ProFeatureProduct are skipped.
            if (ProFeatureProduct.getProductForSKU(product.sku) == null) {
                continue;
            }
            try {
                ProFeatureManager.getPurchaseHandler(activity).onPurchaseStateChanged(product);
                // Each purchase handled is reported to the listener: OK on success, otherwise the
                // result carried by the thrown ShoppingException.
                listener.onPurchaseHandled(product, ActivationResult.OK);
            } catch (ShoppingException e) {
                listener.onPurchaseHandled(product, e.result);
            }
        }
    }

    @Override
    public void onPurchaseStarted(Shop.ShopProduct request, Shop.PurchaseState purchaseState) {
        // The fragment may be detached by the time the shop answers, so the toast is shown only
        // while an activity is attached.
        if (purchaseState == Shop.PurchaseState.CANCELED && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.inapp_purchase_canceled, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestoreStarted(boolean started) {
    }

    @Override
    public void onHandlingStarted(Shop.ShopProduct request) {
    }

    @Override
    public void onHandlingEnded(Shop.ShopProduct request, ActivationResult result) {
    }
}
