package pl.meldetro.securemail.utils;

import android.widget.Button;

/**
 * Lets the owner of a dialog turn its confirming (positive) button on and off after create().
 */
public class ConfirmButtonHandle {

    private final Button button;

    ConfirmButtonHandle(Button button) {
        this.button = button;
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
