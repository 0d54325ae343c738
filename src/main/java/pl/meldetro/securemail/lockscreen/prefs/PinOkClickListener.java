/*
 * Saves the PIN through the host activity when both checks pass.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

class PinOkClickListener implements View.OnClickListener {

    final NewPinLockscreenFragment fragment;

    PinOkClickListener(NewPinLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // && stops after a failed length check, so only one error shows at a time. The host must
        // be a NewLockscreenActivity for the cast below.
        if (fragment.validatePin1() && fragment.pinsMatch()) {
            String pin = fragment.pin1.getText().toString();
            ((NewLockscreenActivity) fragment.getActivity()).saveLockscreen(pin);
        }
    }
}
