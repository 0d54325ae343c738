package pl.meldetro.securephone.android.activity.license;

/**
 * Shows the activation progress while a purchase is turned into a licence.
 */
class HandlingStartedRunnable implements Runnable {

    private final BuyLicenceActivity activity;

    HandlingStartedRunnable(BuyLicenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.resumed && activity.activationDialog != null) {
            activity.activationDialog.show();
        }
    }
}
