package pl.meldetro.securephone.android.activity.license;

import android.widget.Toast;

import pl.meldetro.securephone.inapp.ActivationResult;

/**
 * Tells the user how activating the purchase ended; once a licence is granted, licence
 * management opens in place of this screen.
 */
class ActivationResultRunnable implements Runnable {

    private final BuyLicenceActivity activity;
    private final ActivationResult result;

    ActivationResultRunnable(BuyLicenceActivity activity, ActivationResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        Toast.makeText(activity, result.messageResId, Toast.LENGTH_LONG).show();
        if (result.isOk()) {
            activity.openLicenseManagement();
            activity.finish();
        }
    }
}
