/*
 * Broadcast receiver that, on any broadcast it gets, logs at error level and restarts MailService
 * with the receiving context.
 */
package com.melletix.k9.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melletix.k9.MLog;

/**
 * Restarts the MailService when a broadcast is received.
 */
public class MailServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MLog.error(MLog.getTag(this), "MailService restarting");
        MailService.restart(context, null);
    }
}
