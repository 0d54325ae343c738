/*
 * Passes the new state of the lock-on-screen-off switch to LockscreenManager.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.preference.Preference;

import pl.meldetro.securephone.lockscreen.LockscreenManager;

/**
 * Listener for changes of the "Lock when screen turns off" option 
 */
class LockOnScreenOffChangeListener implements Preference.OnPreferenceChangeListener {
    final LockscreenSettings settings;

    LockOnScreenOffChangeListener(LockscreenSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Parses the value's text, so only "true" in any letter case gives true and anything else
        // gives false.
        boolean newState = Boolean.parseBoolean(newValue.toString());
        
        LockscreenManager.getInstance().setLockWhenScreenOff(newState);
        
        // Returning true lets the preference store the new value.
        return true;
    }


}
