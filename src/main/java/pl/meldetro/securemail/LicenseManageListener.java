/*
 * OK-button listener for the license dialog. It opens Secure Phone's client license management
 * from the stored context, then dismisses the dialog.
 */
package pl.meldetro.securemail;

import android.content.Context;
import android.content.DialogInterface;

import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;

final class LicenseManageListener implements DialogInterface.OnClickListener {

	final Context context;
	
	LicenseManageListener(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
    	// When the handler is called on, it shows the no-package dialog with the
    	// license-management text as its reason.
    	SecurePhoneHelper.openClientLicenseManagement(context, new ResourceNoPackageHandler(R.string.secure_phone_install_context_license_management), new ClientInfo(0));
    	dialog.dismiss();
    }
}
