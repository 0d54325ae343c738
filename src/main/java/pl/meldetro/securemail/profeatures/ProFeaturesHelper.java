/*
 * Records a feature's state through a PreferenceProFeatureChecker made for the given context;
 * setEnabled returns that checker's answer.
 */
package pl.meldetro.securemail.profeatures;

import android.content.Context;

/**
 * Records pro features as bought on this device.
 */
public class ProFeaturesHelper {

    private final ProFeatureChecker checker;

    public ProFeaturesHelper(Context context) {
        checker = new PreferenceProFeatureChecker(context);
    }

    public boolean setEnabled(ProFeature proFeature, boolean enabled) {
        return checker.setFeatureEnabled(proFeature, enabled);
    }
}
