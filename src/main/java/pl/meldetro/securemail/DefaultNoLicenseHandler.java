/*
 * Answers the license check by asking the remote configuration provider's client whether the
 * license for a ClientInfo built with 0 is valid. A missing license is handled by showing the
 * license dialog.
 */
package pl.meldetro.securemail;

import android.content.Context;

import com.melletix.k9.MLog;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper.NoLicenseHandler;

public class DefaultNoLicenseHandler implements NoLicenseHandler {

    @Override
    public boolean hasLicense() {
        // Starts as false, so a SecurePhoneException from the remote query is logged and counts as
        // having no license.
        boolean hasLicense = false;
        try {
            hasLicense = ((RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance()).getClient().getLicenseInfo(new ClientInfo(0)).isValid();
        } catch (SecurePhoneException e) {
            MLog.error(MLog.getTag(this), "Failed to get license status", e);
        }
        return hasLicense;
    }

    @Override
    public void handleMissingLicense(Context context) {
        // The dialog's OK button leads on to license management through LicenseManageListener.
        LicenseDialogs.showLicenseDialog(context);
    }
}
