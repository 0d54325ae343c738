/*
 * Broadcast receiver that checks the UID carried by the broadcast. When that UID belongs to the
 * Secure Phone package, it reconnects the remote configuration provider's service using the
 * application context.
 */
package pl.meldetro.securemail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;

public class SecurePhonePackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing EXTRA_UID reads as 0. equals is called on the constant, so a null name from
        // getNameForUid simply fails the check.
        if (SecurePhoneConstants.SECURE_PHONE_PACKAGE.equals(context.getPackageManager().getNameForUid(intent.getIntExtra(Intent.EXTRA_UID,0)))) {
            RemoteAndroidConfigurationProvider provider = (RemoteAndroidConfigurationProvider) RemoteAndroidConfigurationProvider.getInstance();
            // The application context is cast to Application because connectService takes an
            // Application.
            provider.connectService((Application) context.getApplicationContext());
        }
    }
}
