package pl.meldetro.securemail.utils;

import android.widget.Button;

/**
 * Lets the owner of a dialog turn its cancelling (negative) button on and off after create().
 */
public class CancelButtonHandle {

    private final Button button;

    CancelButtonHandle(Button button) {
        this.button = button;
    }

    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }
}
