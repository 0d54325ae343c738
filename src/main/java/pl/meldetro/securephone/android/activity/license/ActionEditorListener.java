package pl.meldetro.securephone.android.activity.license;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's done key in the code field does what the positive button does.
 */
class ActionEditorListener implements TextView.OnEditorActionListener {

    private final LicenseActivationActivity activity;

    ActionEditorListener(LicenseActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return activity.positiveButton.performClick();
    }
}
