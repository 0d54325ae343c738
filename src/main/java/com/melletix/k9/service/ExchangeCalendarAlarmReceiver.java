/*
 * Relays an alarm broadcast to ExchangeCalendarAlarmService by copying the reminder id, account,
 * start and end times, organizer, subject and location into a new service intent and starting it.
 * Missing long extras are passed on as 0 and missing strings as null.
 */
package com.melletix.k9.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExchangeCalendarAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent alarmService = new Intent(context, ExchangeCalendarAlarmService.class);
        // The keys are the service's own EXTRA constants, so renaming one changes both sides
        // together.
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_ID, intent.getLongExtra(ExchangeCalendarAlarmService.EXTRA_ID, 0));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_ACCOUNT, intent.getStringExtra(ExchangeCalendarAlarmService.EXTRA_ACCOUNT));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_START, intent.getLongExtra(ExchangeCalendarAlarmService.EXTRA_START, 0));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_END, intent.getLongExtra(ExchangeCalendarAlarmService.EXTRA_END, 0));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_ORGANIZER, intent.getStringExtra(ExchangeCalendarAlarmService.EXTRA_ORGANIZER));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_SUBJECT, intent.getStringExtra(ExchangeCalendarAlarmService.EXTRA_SUBJECT));
        alarmService.putExtra(ExchangeCalendarAlarmService.EXTRA_LOCATION, intent.getStringExtra(ExchangeCalendarAlarmService.EXTRA_LOCATION));
        // The receiver does no database or notification work itself; the service does all of it.
        context.startService(alarmService);
    }

}
