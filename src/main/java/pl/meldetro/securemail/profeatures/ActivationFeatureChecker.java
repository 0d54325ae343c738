package pl.meldetro.securemail.profeatures;

import android.content.Context;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.remote.ClientInfo;

/**
 * Features a licence activated with the licence server brings: all of them, while it is valid.
 */
public class ActivationFeatureChecker implements ProFeatureChecker {

    private final Context context;

    public ActivationFeatureChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isFeatureEnabled(ProFeature proFeature) {
        return LicenseController.getInstance(context).getLicenseInfo(new ClientInfo(0)).isValid();
    }

    /** Only the licence server grants a licence; nothing is recorded here. */
    @Override
    public boolean setFeatureEnabled(ProFeature proFeature, boolean enabled) {
        return false;
    }
}
