package com.melletix.k9.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melletix.k9.MLog;

/*
 * This BroadcastReceiver monitors result from the ordered broadcast
 * sent by the previous/current context (Activity, Fragment or whatever)
 * and then gives the result to it, via the K9AccountReceptor implementation.
 */
class AccountReceiver extends BroadcastReceiver {

    /**
     * Must be set before a reply arrives, since onReceive dereferences it without a check.
     */
    K9AccountReceptor accountReceptor;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("com.melletix.k9.K9RemoteControl.requestAccounts".equals(action)) {

            // Passing false returns null when no receiver in the ordered chain set result extras.
            Bundle resultExtras = getResultExtras(false);

            if (resultExtras == null) {
                MLog.warn( "Response bundle is empty");
            } else {
                // Either array is null if its key is missing from the result bundle.
                accountReceptor.onAccountsReceived(resultExtras.getStringArray("com.melletix.k9.K9RemoteControl.accountUuids"), resultExtras.getStringArray("com.melletix.k9.K9RemoteControl.accountDescriptions"));

            }
        }
    }
}
