/*
 * Preference screen for the lock screen settings, backed by the LockscreenManager singleton.
 * onCreate loads the preference XML and attaches a listener object to each entry by key, and each
 * listener writes its change straight to LockscreenManager. onResume reads the manager again to
 * mark the active lock mode and to enable the other options only while a mode other than NONE is
 * set. Because this runs on each resume, the screen is current after returning from
 * NewLockscreenActivity.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.os.Bundle;
import android.preference.Preference;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MEPreferenceActivity;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

public class LockscreenSettings extends MEPreferenceActivity {

    @Override
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity();

        // lockGuard is inherited and is enabled only when a lock mode is set.
        if (LockscreenManager.getInstance().getLockMode() != LockMode.NONE) {
            lockGuard.enable();
        }

        // Every key used below must exist in this XML: findPreference returns null for an unknown
        // key, and the chained call then throws.
        addPreferencesFromResource(R.xml.pin_access_prefs);
        // One listener instance serves all three mode entries and tells them apart by key.
        LockModeClickListener lockModeClickListener = new LockModeClickListener(this);
        findPreference("lockscreen_none").setOnPreferenceClickListener(lockModeClickListener);
        findPreference("lockscreen_numbers").setOnPreferenceClickListener(lockModeClickListener);
        findPreference("lockscreen_pattern").setOnPreferenceClickListener(lockModeClickListener);
        findPreference("lockscreen_delay").setOnPreferenceChangeListener(new DelayChangeListener(this));
        findPreference("lockscreen_show_expl").setOnPreferenceChangeListener(new ShowExplanationChangeListener(this));
        findPreference("lockscreen_show_entered_pattern").setOnPreferenceChangeListener(new ShowEnteredPatternChangeListener(this));
        findPreference("lockscreen_lock_when_screen_turns_off").setOnPreferenceChangeListener(new LockOnScreenOffChangeListener(this));
        findPreference("lockscreen_quick_unlock").setOnPreferenceChangeListener(new QuickUnlockChangeListener(this));
        findPreference("lockscreen_private_notifs").setOnPreferenceChangeListener(new PrivateNotifsChangeListener(this));
    }
    
    @SuppressWarnings("deprecation")
    private Preference getCurrentModePreference() {
        // Maps the manager's mode to its entry; NONE and any other value fall to the default
        // branch.
        switch (LockscreenManager.getInstance().getLockMode()) {
            case NUMBERS:
                return findPreference("lockscreen_numbers");
            case PATTERN:
                return findPreference("lockscreen_pattern");
            default:
                // assume None
                return findPreference("lockscreen_none");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();

        // Clearing all three first leaves the marker on one entry only; without this step a
        // previously active mode would keep its label after a change.
        findPreference("lockscreen_none").setSummary("");
        findPreference("lockscreen_numbers").setSummary("");
        findPreference("lockscreen_pattern").setSummary("");

        getCurrentModePreference().setSummary(R.string.lock_screen_curr_mode);

        // With mode NONE all six option entries are greyed out; with NUMBERS or PATTERN they are
        // all enabled.
        boolean enabled = LockscreenManager.getInstance().getLockMode() != LockMode.NONE;

        findPreference("lockscreen_delay").setEnabled(enabled);
        findPreference("lockscreen_show_expl").setEnabled(enabled);
        findPreference("lockscreen_show_entered_pattern").setEnabled(enabled);
        findPreference("lockscreen_lock_when_screen_turns_off").setEnabled(enabled);
        findPreference("lockscreen_quick_unlock").setEnabled(enabled);
        findPreference("lockscreen_private_notifs").setEnabled(enabled);

        if (enabled) {
            // Only refreshed here when enabled; DelayChangeListener refreshes it on each change.
            updateDelaySummary(LockscreenManager.getInstance().getLockDelayMinutes());
        }
    }

    @SuppressWarnings("deprecation")
    final void updateDelaySummary(int minutes) {

        // Empty when no lock mode is set. Otherwise a value of 0 or less gives the no-delay text,
        // and a positive value such as 5 gives the summary string formatted with 5.
        String summary = "";
        if (LockscreenManager.getInstance().getLockMode() != LockMode.NONE) {
            summary = getString(R.string.lock_screen_delay_none);
            if (minutes > 0) {
                summary = getString(R.string.lock_screen_delay_summary, minutes);
            }
        }
        findPreference("lockscreen_delay").setSummary(summary);
    }
    
}
