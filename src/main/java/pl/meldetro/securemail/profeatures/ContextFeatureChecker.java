package pl.meldetro.securemail.profeatures;

import android.content.Context;

import pl.meldetro.authorization.common.provider.UnlockerProvider;

/**
 * Features an unlocker application installed on the device unlocks (through UnlockerProvider).
 */
public class ContextFeatureChecker implements ProFeatureChecker {

    private final Context context;

    public ContextFeatureChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isFeatureEnabled(ProFeature proFeature) {
        return UnlockerProvider.isFeatureUnlocked(context.getContentResolver(), proFeature.name());
    }

    /** The unlocker decides; nothing is recorded here. */
    @Override
    public boolean setFeatureEnabled(ProFeature proFeature, boolean enabled) {
        return false;
    }
}
