/*
 * Text watcher on the deactivation code field that enables the fragment's confirmDialog only while
 * the field holds at least one character.
 */
package pl.meldetro.securephone.android.activity.license;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Lets the deactivation be confirmed only with a code entered.
 */
class DeactivationCodeWatcher implements TextWatcher {

    private final RemoteDeactivationDialogFragment fragment;
    private final EditText codeField;

    DeactivationCodeWatcher(RemoteDeactivationDialogFragment fragment, EditText codeField) {
        this.fragment = fragment;
        this.codeField = codeField;
    }

    /**
     * Only the state after each edit matters, so the before and during callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // confirmDialog may not exist yet when the text first changes; the update is skipped until
        // it does.
        if (fragment.confirmDialog != null) {
            fragment.confirmDialog.setEnabled(codeField.getText().length() > 0);
        }
    }
}
