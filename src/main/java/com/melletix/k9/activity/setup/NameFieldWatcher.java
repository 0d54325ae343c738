/*
 * Watches the names screen's name field, ignoring the before-change and during-change callbacks.
 */
package com.melletix.k9.activity.setup;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Updates the names screen's next button whenever the name field changes.
 */
class NameFieldWatcher implements TextWatcher {
    private final AccountSetupNames activity;

    NameFieldWatcher(AccountSetupNames activity) {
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
        // Runs once each edit is applied, so updateNextButton sees the field's new text.
        activity.updateNextButton();
    }
}
