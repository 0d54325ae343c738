/*
 * Receives storage broadcasts and logs each one. It passes every intent to
 * SDCardMonitor.handleIntent, and after that notifies SmartcardClientWrapper when the action is
 * media mounted.
 */
package pl.meldetro.securephone.sdcardmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.meldetro.securephone.android.crypto.keystore.SmartcardClientWrapper;
import pl.meldetro.securephone.android.AppLog;

public class SDCardBroadcastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppLog.infoEnabled) {
            AppLog.info(AppLog.tag(this), "Received " + intent.getAction() + " " + intent.getDataString());
        }
        SDCardMonitor.handleIntent(context, intent, SDCardMonitor.class);
        // Other storage actions stop after SDCardMonitor has handled them.
        if (intent != null && Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            SmartcardClientWrapper.onMediaMounted();
        }
    }
}
