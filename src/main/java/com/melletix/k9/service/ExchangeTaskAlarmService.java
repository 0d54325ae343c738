/*
 * Turns a started intent carrying a task reminder's item id, account name, dates and subject into
 * a status bar notification. It finds the account through preferences and looks the reminder up in
 * that account's local store database. A notification is posted only if that reminder is found:
 * its title is the subject, its text is the due date if there is one, and tapping it opens
 * MainActivity. Any failure along the way is logged and swallowed, and the service is never
 * restarted by the system.
 */
package com.melletix.k9.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.exchange.data.Reminder;
import com.melletix.k9.mail.store.exchange.database.ReminderDbManager;
import com.mobilesecuritycard.openmobileapi.service.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.NotificationIdManager;

public class ExchangeTaskAlarmService extends Service {
  /**
   * Set only when a reminder is found, and looked up again on each such start.
   */
  private NotificationManager notificationManager;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind; the service works only through started intents.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    super.onStartCommand(intent, flags, startId);

    try {
      // Unpack parameters
      long itemId = intent.getLongExtra("extra_id", 0L);
      String accountName = intent.getStringExtra("extra_account");
      long startMs = intent.getLongExtra("extra_start", 0L);
      Date start = null;
      if (startMs > 0) {
        start = new Date(startMs);
      }
      long endMs = intent.getLongExtra("extra_end", 0L);
      Date end = null;
      if (endMs > 0) {
        end = new Date(endMs);
      }
      String subject = intent.getStringExtra("extra_subject");

      // Load from DB
      Account account = Preferences.getPreferences(K9.app).getAccount(accountName);
      // Only a reminder still stored for this account and item is notified; otherwise nothing is
      // shown.
      Reminder reminder = ReminderDbManager.findReminder(account.getLocalStore().getDatabase(), itemId, accountName);
      if (reminder != null) {

        notificationManager =  (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Using the reminder id as the request code keeps PendingIntents for different reminders
        // apart, while FLAG_UPDATE_CURRENT reuses one with the same code.
        PendingIntent launchIntent = PendingIntent.getActivity(getApplicationContext(),
            (int)reminder.getReminderId(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Gives an abbreviated weekday followed by day-month-year in the default locale, then
        // uppercased below.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd-MM-yyyy");

        StringBuilder sb = new StringBuilder();

        // Without an end date the content text stays empty.
        if (end != null) {
          sb.append(getString(R.string.exchange_task_task_tab_due_date)).append(": ").append(sdf.format(end).toUpperCase());
        }

        // An empty subject is replaced by the no-title label; a null subject throws here and ends
        // up in the catch block.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setContentTitle(subject.length() > 0 ? subject : getString(R.string.no_title_label))
            .setContentText(sb.toString())
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(launchIntent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis());

        // The notification id is obtained from a key built from the reminder id.
        notificationManager.notify(NotificationIdManager.getNotificationId("ExchangeTaskAlarm" + reminder.getReminderId()), builder.build());
      }
    } catch (Exception e) {
      // A missing account or database error also lands here, so the start never fails outward.
      MLog.error("ExchangeAlarmService", "Cannot notify meeting reminder", e);
    }
    // START_NOT_STICKY: the system does not recreate the service after it is killed.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
