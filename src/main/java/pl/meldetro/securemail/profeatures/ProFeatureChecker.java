package pl.meldetro.securemail.profeatures;

/**
 * Tells whether a pro feature may be used, and records one bought.
 */
public interface ProFeatureChecker {

    boolean isFeatureEnabled(ProFeature proFeature);

    /** @return whether the state was recorded */
    boolean setFeatureEnabled(ProFeature proFeature, boolean enabled);

    default boolean isFeatureAvailable(ProFeature proFeature) {
        return isFeatureEnabled(proFeature);
    }
}
