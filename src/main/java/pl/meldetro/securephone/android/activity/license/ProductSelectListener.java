/*
 * Forwards each spinner selection to the licence purchase screen: the item at the chosen position
 * is cast to LicenseProduct and handed to BuyLicenceActivity.updateProduct, so the spinner's
 * adapter may hold only LicenseProduct items.
 */
package pl.meldetro.securephone.android.activity.license;

import android.view.View;
import android.widget.AdapterView;

import pl.meldetro.securephone.inapp.LicenseProduct;

/**
 * Shows the product chosen in the spinner.
 */
class ProductSelectListener implements AdapterView.OnItemSelectedListener {

    private final BuyLicenceActivity activity;

    ProductSelectListener(BuyLicenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.updateProduct((LicenseProduct) parent.getItemAtPosition(position));
    }

    /**
     * Clearing the selection leaves the product on screen as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
