package pl.meldetro.securemail.utils;

import android.widget.Button;

/**
 * The cancel button handle under the name progress dialogs use.
 */
public class DialogCancelHandle extends CancelButtonHandle {

    DialogCancelHandle(Button button) {
        super(button);
    }
}
