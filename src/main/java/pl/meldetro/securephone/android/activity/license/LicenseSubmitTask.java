package pl.meldetro.securephone.android.activity.license;

import android.os.AsyncTask;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.LicenseProduct;

/**
 * Starts buying a prolongation: the purchase carries this installation's id, so the licence
 * server can add it to the licence of this installation.
 */
class LicenseSubmitTask extends AsyncTask<Void, Void, String> {

    private final BuyLicenceActivity activity;
    private final LicenseProduct product;
    private final boolean consumable;

    LicenseSubmitTask(BuyLicenceActivity activity, LicenseProduct product, boolean consumable) {
        this.activity = activity;
        this.product = product;
        this.consumable = consumable;
    }

    @Override
    protected String doInBackground(Void... params) {
        return LicenseController.getInstance(activity).getInstallationId();
    }

    @Override
    protected void onPostExecute(String installationId) {
        activity.startPurchase(product, consumable, installationId, null);
    }
}
