package pl.meldetro.securemail.lockscreen.prefs;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Submits the reset code as soon as all of its characters are typed.
 */
class ResetCodeTextWatcher implements TextWatcher {

    /** Length of the codes LockscreenManager.Reseter sends */
    private static final int CODE_LENGTH = 4;

    final ResetLockscreenActivity activity;

    ResetCodeTextWatcher(ResetLockscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!activity.sendMode && s.length() == CODE_LENGTH) {
            activity.sendButton.performClick();
        }
    }
}
