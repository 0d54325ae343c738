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
        String currentPattern = group.pals.android.lib.ui.lockpattern.widget.a.a(fragment.patternView.b());
        // The first press stores the pattern and clears the view for the repeat. The second press
        // saves only if the repeat equals the first, otherwise it marks it wrong.
        if (fragment.firstPattern == null) {
            fragment.firstPattern = currentPattern;
            fragment.patternView.c();
            fragment.okButton.setEnabled(false);
        } else {
            if (fragment.firstPattern.equals(currentPattern)) {
                fragment.activity.saveLockscreen(fragment.firstPattern);
            } else {
                fragment.patternView.a(DisplayMode.Wrong);
            }
        }
    }
}
