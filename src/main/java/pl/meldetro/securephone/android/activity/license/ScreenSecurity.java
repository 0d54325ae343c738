package pl.meldetro.securephone.android.activity.license;

/**
 * Whether screens showing codes keep their content out of screenshots and the recent apps list.
 */
public class ScreenSecurity {

    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        ScreenSecurity.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
