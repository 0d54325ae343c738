package pl.meldetro.securemail.utils;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Button listener that closes the dialog fragment holding the dialog.
 */
public class DismissingClickListener implements DialogInterface.OnClickListener {

    final DialogFragment fragment;

    public DismissingClickListener(DialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
