/*
 * Passes the new state of the explanation button switch to LockscreenManager.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.preference.Preference;

import pl.meldetro.securephone.lockscreen.LockscreenManager;

/**
 * Listener for changes of the Lock mode "Show Explanation button" 
 */
class ShowExplanationChangeListener implements Preference.OnPreferenceChangeListener {
    final LockscreenSettings settings;

    ShowExplanationChangeListener(LockscreenSettings settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the text "true", in any letter case, gives true; any other value gives false.
        boolean newExplState = Boolean.parseBoolean(newValue.toString());
        
        LockscreenManager.getInstance().setShowExButton(newExplState);
        
        // Returning true lets the preference store the value.
        return true;
    }
}
