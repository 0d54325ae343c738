package pl.meldetro.securemail.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Passes a click on one of the builder's own buttons to the dialog listener as that dialog button.
 * The dialog stays open: listeners dismiss it themselves.
 */
class DialogButtonListener implements View.OnClickListener {

    final DialogBuilder builder;
    private final DialogInterface.OnClickListener listener;
    private final AlertDialog dialog;
    private final int which;

    DialogButtonListener(DialogBuilder builder, DialogInterface.OnClickListener listener, AlertDialog dialog, int which) {
        this.builder = builder;
        this.listener = listener;
        this.dialog = dialog;
        this.which = which;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(dialog, which);
    }
}
