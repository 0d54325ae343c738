/*
 * Checks the PIN length when the first field loses focus; the result is ignored, so the only
 * effect is the field's error text.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

class Pin1FocusChangeListener implements View.OnFocusChangeListener {

    final NewPinLockscreenFragment fragment;

    Pin1FocusChangeListener(NewPinLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus)
            fragment.validatePin1();
    }
}
