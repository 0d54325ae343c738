/*
 * Passes the new state of the show-entered-pattern switch to LockscreenManager.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.preference.Preference;

import pl.meldetro.securephone.lockscreen.LockscreenManager;

/**
 * Listener for changes of the Lock mode "Show entered pattern" option
 */
class ShowEnteredPatternChangeListener implements Preference.OnPreferenceChangeListener {
    final LockscreenSettings settings;

    ShowEnteredPatternChangeListener(LockscreenSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the text "true", in any letter case, gives true; any other value gives false.
        boolean newState = Boolean.parseBoolean(newValue.toString());
        
        LockscreenManager.getInstance().setShowEnteredPattern(newState);
        
        // Returning true lets the preference store the value.
        return true;
    }


}
