package pl.meldetro.securemail.profeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature is enabled when any of the checkers added enables it.
 */
public class CompositeFeatureChecker implements ProFeatureChecker {

    private final List<ProFeatureChecker> checkers = new ArrayList<ProFeatureChecker>();

    public void add(ProFeatureChecker checker) {
        checkers.add(checker);
    }

    @Override
    public boolean isFeatureEnabled(ProFeature proFeature) {
        for (ProFeatureChecker checker : checkers) {
            if (checker.isFeatureEnabled(proFeature)) {
                return true;
            }
        }
        return false;
    }

    /** Records the state with every checker that keeps one. */
    @Override
    public boolean setFeatureEnabled(ProFeature proFeature, boolean enabled) {
        boolean recorded = false;
        for (ProFeatureChecker checker : checkers) {
            recorded |= checker.setFeatureEnabled(proFeature, enabled);
        }
        return recorded;
    }
}
