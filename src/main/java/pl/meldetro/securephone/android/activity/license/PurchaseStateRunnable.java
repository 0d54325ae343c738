/*
 * Runs on the purchase screen once the shop reports a purchase state. It always closes the waiting
 * dialog, then shows a long toast only for a canceled, failed or refunded purchase.
 */
package pl.meldetro.securephone.android.activity.license;

import android.widget.Toast;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.Shop;

/**
 * Tells the user a purchase was not paid for or failed; a paid one goes on to activation.
 */
class PurchaseStateRunnable implements Runnable {

    private final BuyLicenceActivity activity;
    private final Shop.PurchaseState purchaseState;

    PurchaseStateRunnable(BuyLicenceActivity activity, Shop.PurchaseState purchaseState) {
        this.activity = activity;
        this.purchaseState = purchaseState;
    }

    @Override
    public void run() {
        // The dialog is closed before the state is checked, so it goes away for every state,
        // including ones that get no message.
        if (activity.waitingDialog != null) {
            activity.waitingDialog.dismiss();
        }
        if (purchaseState == Shop.PurchaseState.CANCELED) {
            Toast.makeText(activity, R.string.inapp_purchase_canceled, Toast.LENGTH_LONG).show();
        } else if (purchaseState == Shop.PurchaseState.ERROR || purchaseState == Shop.PurchaseState.REFUNDED) {
            Toast.makeText(activity, R.string.inapp_purchase_error, Toast.LENGTH_LONG).show();
        }
    }
}
