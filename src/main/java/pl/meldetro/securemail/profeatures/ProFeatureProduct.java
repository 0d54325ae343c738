/*
 * Lists the products on sale, each matched by SKU to the features it brings. A product counts as
 * bought only when a checker enables every one of its features.
 */
package pl.meldetro.securemail.profeatures;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * The pro features on sale, each a shop product (by SKU) bringing one or more features.
 */
public enum ProFeatureProduct {
    /**
     * The varargs after the two string resources become the proFeatures array, which here holds a
     * single feature.
     */
    UNLIMITED_ACCOUNTS("pl.meldetro.securemail.pro.unlimited_accounts", R.string.pro_feature_product_unlimited_accounts,
            R.string.pro_feature_product_unlimited_accounts_details, ProFeature.UNLIMITED_ACCOUNTS);

    public final String productId;
    public final int nameResId;
    private final int detailsResId;
    public final ProFeature[] proFeatures;

    ProFeatureProduct(String productId, int nameResId, int detailsResId, ProFeature... proFeatures) {
        this.productId = productId;
        this.nameResId = nameResId;
        this.detailsResId = detailsResId;
        this.proFeatures = proFeatures;
    }

    /** The product with the SKU, or null. */
    public static ProFeatureProduct getProductForSKU(String sku) {
        for (ProFeatureProduct product : values()) {
            // The test calls equals on the stored id, so a null SKU matches nothing and the method
            // returns null.
            if (product.productId.equals(sku)) {
                return product;
            }
        }
        return null;
    }

    public static List<ProFeatureProduct> availableProducts(Context context) {
        return Arrays.asList(values());
    }

    public String getDetails(Context context) {
        return context.getString(detailsResId);
    }

    /** Whether every feature of the product is enabled. */
    public boolean isFullyUnlocked(ProFeatureChecker checker) {
        // A product that lists no features would count as fully unlocked.
        for (ProFeature feature : proFeatures) {
            if (!checker.isFeatureEnabled(feature)) {
                return false;
            }
        }
        return true;
    }
}
