/*
 * Click listener that only dismisses the dialog, whichever button was pressed.
 */
package pl.meldetro.securemail;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }
}
