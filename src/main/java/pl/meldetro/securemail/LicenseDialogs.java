/*
 * Builds and shows a non-cancelable license dialog. OK hands off to LicenseManageListener to open
 * license management, and Cancel only dismisses the dialog.
 */
package pl.meldetro.securemail;

import android.content.Context;

import pl.meldetro.securemail.utils.DialogBuilder;

public class LicenseDialogs {

    public static void showLicenseDialog(final Context context) {
        DialogBuilder.newBuilder(context)
                .setTitleTextResource(R.string.secure_phone_license_dialog_title)
                .setMessageTextResource(R.string.secure_phone_license_dialog_message)
                .setPositiveButton(R.string.okay_action, new LicenseManageListener(context))
                .setNegativeButton(R.string.cancel_action, new DismissDialogListener())
                .setCancelable(false)
                .create()
                .show();

    }
}
