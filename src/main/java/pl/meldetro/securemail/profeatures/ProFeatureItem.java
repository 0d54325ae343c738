/*
 * One row of the pro-feature list: its product, the owning adapter, and the price text that
 * loadPrices sets.
 */
package pl.meldetro.securemail.profeatures;

class ProFeatureItem {

    final ProFeaturesAdapter adapter;
    ProFeatureProduct product;
    String priceDetails;

    public ProFeatureItem(ProFeaturesAdapter adapter, ProFeatureProduct product) {
        this.adapter = adapter;
        this.product = product;
    }
}
