/*
 * Handles the continue/OK button of the pattern fragment in two steps, keyed on firstPattern. The
 * first press stores the drawn pattern and clears the view for a second drawing; a later press
 * saves the stored pattern if the current drawing matches it.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView.DisplayMode;

class PatternConfirmClickListener implements View.OnClickListener {

    final NewPatternLockscreenFragment fragment;

    PatternConfirmClickListener(NewPatternLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String currentPattern = group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils.patternToString(fragment.patternView.getPattern());
        if (fragment.firstPattern == null) {
            fragment.firstPattern = currentPattern;
            fragment.patternView.clearPattern();
            // Stays disabled until onPatternDetected enables it for a matching second drawing.
            fragment.okButton.setEnabled(false);
        } else {
            if (fragment.firstPattern.equals(currentPattern)) {
                fragment.activity.saveLockscreen(fragment.firstPattern);
            } else {
                // On a mismatch nothing is saved and the step does not change.
                fragment.patternView.setDisplayMode(DisplayMode.Wrong);
            }
        }
    }
}
