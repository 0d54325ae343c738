/*
 * Yes-button listener for the promo dialog, with the same steps as NoPackageInstallListener. It
 * opens the shop's Secure Phone package URL with a view intent, then dismisses the dialog.
 */
package pl.meldetro.securemail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import pl.meldetro.securephone.inapp.ShoppingMall;

final class PromoInstallListener implements DialogInterface.OnClickListener{

	final Context context;
	
	PromoInstallListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String url = ShoppingMall.getShop().getPackageUrl(SecurePhoneConstants.SECURE_PHONE_PACKAGE);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        // Launched from the stored context, which is the context the promo dialog was built with.
        context.startActivity(intent);

    	dialog.dismiss();
    }
	
}
