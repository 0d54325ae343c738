/*
 * Handles a new value of the lock delay preference: parses it as whole minutes, passes it to
 * LockscreenManager and refreshes the delay summary on the owning settings screen.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.preference.Preference;

import pl.meldetro.securephone.lockscreen.LockscreenManager;

/**
 * Listener for changes of the Lock mode "Delay before lock" 
 */
class DelayChangeListener implements Preference.OnPreferenceChangeListener {
    final LockscreenSettings settings;

    DelayChangeListener(LockscreenSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Throws NumberFormatException if the value is not an integer string; the text "5" gives 5
        // minutes.
        int minutes = Integer.parseInt(newValue.toString());
        LockscreenManager.getInstance().setLockDelayMinutes(minutes);
        settings.updateDelaySummary(minutes);

        // Returning true lets the preference keep the new value.
        return true;
    }
}
