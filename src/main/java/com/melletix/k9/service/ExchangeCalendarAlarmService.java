/*
 * Turns a calendar reminder alarm into a notification and then re-arms the event's alarm.
 * onStartCommand reads the extras set by the receiver and looks the reminder up in the account's
 * local store. Only if a reminder is found does it post a notification that opens MainActivity and
 * call scheduleAlarmEvents, which cancels and reschedules the calendar entry through
 * AlarmEventManager. Any failure is logged, and START_NOT_STICKY means the service is not
 * restarted with this intent after being killed.
 */
package com.melletix.k9.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Reminder;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;
import com.melletix.k9.mail.store.exchange.database.ReminderDbManager;
import com.mobilesecuritycard.openmobileapi.service.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.NotificationIdManager;

public class ExchangeCalendarAlarmService extends Service {

    private NotificationManager mNM;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {
            long id = intent.getLongExtra(EXTRA_ID, 0);
            String account = intent.getStringExtra(EXTRA_ACCOUNT);
            // A missing start or end extra becomes the epoch, because the default is 0 ms.
            Date start = new Date(intent.getLongExtra(EXTRA_START, 0));
            Date end = new Date(intent.getLongExtra(EXTRA_END, 0));
            String organizer = intent.getStringExtra(EXTRA_ORGANIZER);
            String subject = intent.getStringExtra(EXTRA_SUBJECT);
            String location = intent.getStringExtra(EXTRA_LOCATION);

            // The account string is the key for finding the account whose local store holds the
            // reminder; scheduleAlarmEvents repeats the same lookup.
            final LockableDatabase db = Preferences.getPreferences(K9.app).getAccount(account).getLocalStore().getDatabase();
            Reminder reminder = ReminderDbManager.findReminder(db, id, account);
            // With no reminder for this id and account, nothing is shown and nothing is
            // rescheduled.
            if(reminder != null) {
                mNM = (NotificationManager) getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                Intent intentToStart = new Intent(getApplicationContext(), MainActivity.class);
                // Using the reminder id as the request code gives each reminder its own
                // PendingIntent instead of one shared entry.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) reminder.getReminderId(), intentToStart, PendingIntent.FLAG_UPDATE_CURRENT);
                // The default locale and time zone apply.
                SimpleDateFormat formatter = new SimpleDateFormat("EEE dd-MM-yyyy HH:mm:ss");
                StringBuilder body = new StringBuilder();
                // The body is the organizer, a comma, then the formatted start; upper-casing
                // changes only the day-name letters.
                body.append(organizer).append(", ").append(formatter.format(start).toUpperCase());

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(subject.length() > 0 ? subject : getString(R.string.no_title_label))
                        .setContentText(body.toString())
                        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis());

                // The key joins a fixed prefix with the reminder id, so the same reminder always
                // yields the same key.
                mNM.notify(NotificationIdManager.getNotificationId("ExchangeCalendarAlarm" + String.valueOf(reminder.getReminderId())), notificationBuilder.build());

                try{
                    // This runs only after the notification is posted, and a storage failure here
                    // is logged on its own so that notification stays.
                    scheduleAlarmEvents(id, account, start.getTime());
                }catch(UnavailableStorageException e){
                    MLog.error("ExchangeAlarmService", "Cannot notify meeting reminder", e);
                }

            }
        } catch (Exception e) {
            // Catches failures from the account lookup and from building the notification; the
            // reminder is then skipped, not retried.
            MLog.error("ExchangeAlarmService", "Cannot notify meeting reminder", e);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * These keys are shared with ExchangeCalendarAlarmReceiver; ExchangeTaskAlarmReceiver writes
     * the same strings as literals.
     */
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_ACCOUNT = "extra_account";
    public static final String EXTRA_START = "extra_start";
    public static final String EXTRA_END = "extra_end";
    public static final String EXTRA_ORGANIZER = "extra_organizer";
    public static final String EXTRA_SUBJECT = "extra_subject";
    public static final String EXTRA_LOCATION = "extra_location";

    /**
     * The id that was looked up as a reminder id is used here as the calendar row id.
     */
    private void scheduleAlarmEvents(final long calendarId, final String email, final long startTime) throws UnavailableStorageException{
        final LockableDatabase db = Preferences.getPreferences(K9.app).getAccount(email).getLocalStore().getDatabase();
        db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                Calendar calendar = CalendarDbManager.getCalendar(db, calendarId);
                // If the calendar row is gone, nothing is cancelled or scheduled.
                if (calendar != null) {
                    // Cancelling runs before scheduleEvent, which receives the start time carried
                    // by the alarm.
                    AlarmEventManager.cancelEventReminder(db, calendar, email, true);
                    AlarmEventManager.scheduleEvent(db, calendar, email, false, startTime);
                }
                return null;
            }
        });
    }

}
