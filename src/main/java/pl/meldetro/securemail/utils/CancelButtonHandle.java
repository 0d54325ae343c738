package pl.meldetro.securemail.utils;

import android.widget.Button;

/**
 * Stands for the cancelling (negative) button of a built dialog.
 */
public class CancelButtonHandle {

    final Button button;

    CancelButtonHandle(Button button) {
        this.button = button;
    }
}
