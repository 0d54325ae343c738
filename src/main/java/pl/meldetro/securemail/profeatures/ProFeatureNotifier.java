/*
 * Records a bought feature through the given checker and tells the user about it with a long
 * toast.
 */
package pl.meldetro.securemail.profeatures;

import android.app.Activity;
import android.widget.Toast;

import pl.meldetro.securemail.R;

/**
 * Records a bought feature and tells the user.
 */
class ProFeatureNotifier {

    static void announce(ProFeatureChecker checker, Activity activity, ProFeature feature, String productName) {
        // A checker that keeps no state returns false, so no toast appears.
        if (checker.setFeatureEnabled(feature, true)) {
            Toast.makeText(activity, activity.getString(R.string.pro_feature_unlocked, productName), Toast.LENGTH_LONG).show();
        }
    }
}
