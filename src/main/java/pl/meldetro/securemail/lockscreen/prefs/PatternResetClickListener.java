/*
 * Left button of the pattern fragment: with nothing drawn and no first pattern stored it closes
 * the activity. Otherwise it returns the fragment to the first step through resetPattern, which
 * also discards any stored first pattern.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

class PatternResetClickListener implements View.OnClickListener {

    final NewPatternLockscreenFragment fragment;

    PatternResetClickListener(NewPatternLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.patternView.getPattern().size() == 0 && fragment.firstPattern == null) {
            fragment.getActivity().finish();
        } else {
            fragment.resetPattern();
        }
    }
}
