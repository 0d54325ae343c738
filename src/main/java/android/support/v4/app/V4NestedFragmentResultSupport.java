package android.support.v4.app;

import java.util.ArrayList;

/**
 * Reaches the support library's package-private fragment state, so results of activities started
 * from nested fragments can be routed back to them.
 */
public class V4NestedFragmentResultSupport {

    public static int fragmentIndex(Fragment fragment) {
        return fragment.mIndex;
    }

    public static void activityFragmentsNoteStateNotSaved(FragmentActivity activity) {
        activity.mFragments.noteStateNotSaved();
    }

    public static ArrayList<Fragment> activityFragmentsActive(FragmentActivity activity) {
        return activity.mFragments.mActive;
    }

    public static ArrayList<Fragment> fragmentChildFragmentManagerActive(Fragment fragment) {
        return fragment.mChildFragmentManager == null ? null : fragment.mChildFragmentManager.mActive;
    }
}
