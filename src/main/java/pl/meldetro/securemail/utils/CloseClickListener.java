package pl.meldetro.securemail.utils;

import android.content.DialogInterface;

/**
 * Button listener that only closes the dialog.
 */
public class CloseClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
