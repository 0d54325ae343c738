/*
 * Reacts to taps on the three lock mode entries of LockscreenSettings and tells them apart by
 * preference key. Picking none turns the lock off at once and closes the settings screen. Picking
 * numbers or pattern only opens NewLockscreenActivity, which sets the mode itself once a code is
 * saved.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.preference.Preference;
import android.widget.Toast;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

/**
 * Listener for clicks on the Lock mode options 
 */
class LockModeClickListener implements Preference.OnPreferenceClickListener {

    final LockscreenSettings settings;

    public LockModeClickListener(LockscreenSettings settings) {
        this.settings = settings;
        lockscreenManager = LockscreenManager.getInstance();
    }

    private LockscreenManager lockscreenManager;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("lockscreen_none".equals(preference.getKey())) {
            lockscreenManager.setLockMode(LockMode.NONE);
            // The settings activity serves as the Context for the toast.
            Toast.makeText(settings, R.string.lock_screen_off, Toast.LENGTH_SHORT).show();
            settings.finish();
        } else if ("lockscreen_numbers".equals(preference.getKey())) {
            // The mode is not changed here, so it stays as it was if the user backs out of the new
            // activity.
            NewLockscreenActivity.start(settings, LockMode.NUMBERS);
        } else if ("lockscreen_pattern".equals(preference.getKey())) {
            NewLockscreenActivity.start(settings, LockMode.PATTERN);
        }
        // True marks the click as handled, including for a key that matches none of the three
        // branches.
        return true;
    }

}
