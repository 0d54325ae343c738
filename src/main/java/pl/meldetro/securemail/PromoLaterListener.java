/*
 * Later-button listener for the promo dialog; it only dismisses the dialog.
 */
package pl.meldetro.securemail;

import android.content.DialogInterface;

final class PromoLaterListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    }
}
