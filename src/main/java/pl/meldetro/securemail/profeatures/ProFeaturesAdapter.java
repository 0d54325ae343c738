/*
 * Backs the list of purchasable pro-feature products shown by ProFeaturesFragment. Rows are
 * created once in the constructor from the products available to the fragment's activity.
 * loadPrices later fills each row's price text from the shop, and getView renders the name, price
 * and description, plus either a buy or a bought marker chosen through the fragment's feature
 * checker.
 */
package pl.meldetro.securemail.profeatures;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

class ProFeaturesAdapter extends BaseAdapter {

    ArrayList<ProFeatureItem> items;
    private Context context;
    private LayoutInflater inflater;
    final ProFeaturesFragment fragment;

    public ProFeaturesAdapter(ProFeaturesFragment fragment) {
        this.fragment = fragment;
        // The fragment must already be attached, because getActivity supplies the context for the
        // inflater, the strings and the product list.
        this.context = fragment.getActivity();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        items = new ArrayList<ProFeatureItem>();

        for (ProFeatureProduct product : ProFeatureProduct.availableProducts(fragment.getActivity())) {
            items.add(new ProFeatureItem(this, product));
        }
    }

    public void loadPrices(Shop shop) {
        for (ProFeatureItem item : items) {
            Shop.ShopProduct product = new Shop.ShopProduct();
            product.sku = item.product.productId;
            // Only the SKU is filled in, and the shop's returned copy carries the details. Rows
            // without details keep their earlier price text, and nothing here notifies the list,
            // so visible rows change only on their next rebind.
            Shop.ShopProduct updatedProduct = shop.consumeProduct(product);
            if (updatedProduct.details != null) {
                item.priceDetails = updatedProduct.details.getPrice();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ProFeatureItem getItemAt(int i) {
        return items.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.pro_feature_product_item, null);
            ImageView buyButton = (ImageView) view.findViewById(R.id.pro_feature_product_buy_button);
            // The buy icon comes from the shop's billing status and is set only when a row is
            // inflated, so recycled rows keep the icon chosen at that time.
            buyButton.setImageResource(ShoppingMall.getShop().getBillingStatus());
        }

        ProFeatureProduct feature = getItemAt(i).product;

        // Name of the purchase, with price
        String name = context.getString(feature.nameResId);
        if (!TextUtils.isEmpty(getItemAt(i).priceDetails)) {
            // For example, name "Pro" with price "9.99" shows as "Pro (9.99)"; a null or empty
            // price leaves the bare name.
            name = name + " (" + getItemAt(i).priceDetails + ")";
        }
        ((TextView) view.findViewById(R.id.pro_feature_product_name)).setText(name);

        // Description of the product
        String description = feature.getDetails(context);
        ((TextView) view.findViewById(R.id.pro_feature_product_details)).setText(description);
        // Buy button
        boolean featureEnabled = feature.isFullyUnlocked(fragment.featureChecker);
        // Exactly one of the two buttons shows: buy while the product is not fully unlocked,
        // bought once it is.
        view.findViewById(R.id.pro_feature_product_buy_button).setVisibility(
                featureEnabled ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.pro_feature_product_bought_button).setVisibility(
                featureEnabled ? View.VISIBLE : View.GONE);

        return view;
    }
}
