/*
 * Checks that the second PIN equals the first when the second field loses focus; the only effect
 * is the error text on failure.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

class Pin2FocusChangeListener implements View.OnFocusChangeListener {
    final NewPinLockscreenFragment fragment;

    Pin2FocusChangeListener(NewPinLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus)
            fragment.pinsMatch();
    }
}
