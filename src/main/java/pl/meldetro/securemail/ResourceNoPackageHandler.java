/*
 * Handles a missing Secure Phone package by showing the no-package dialog, using the message from
 * the string resource given at construction.
 */
package pl.meldetro.securemail;

import android.content.Context;

import pl.meldetro.securephone.remote.client.SecurePhoneHelper.NoPackageHandler;

public class ResourceNoPackageHandler implements NoPackageHandler {

    private int resourceId;

    public ResourceNoPackageHandler(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void handleMissingPackage(Context context) {
        // Uses the two-argument overload, so cancelling never finishes the activity.
        NoPackageDialogs.showNoPackageDialog(context, resourceId);
    }

}
