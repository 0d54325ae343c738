/*
 * Relays a task alarm broadcast to ExchangeTaskAlarmService, copying the id, account, start, end
 * and subject extras into a service intent and starting it.
 */
package com.melletix.k9.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExchangeTaskAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent alarmService = new Intent(context, ExchangeTaskAlarmService.class);
        // The literal keys match the calendar service's EXTRA values; organizer and location are
        // not carried.
        alarmService.putExtra("extra_id", intent.getLongExtra("extra_id", 0));
        alarmService.putExtra("extra_account", intent.getStringExtra("extra_account"));
        alarmService.putExtra("extra_start", intent.getLongExtra("extra_start", 0));
        alarmService.putExtra("extra_end", intent.getLongExtra("extra_end", 0));
        alarmService.putExtra("extra_subject", intent.getStringExtra("extra_subject"));
        context.startService(alarmService);
    }

}
