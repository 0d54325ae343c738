package com.melletix.k9.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;

/**
 * Polls the accounts that check mail on an interval: each poll checks the mail of the accounts
 * that are due, and an alarm wakes the service again at the next account's time. The accounts
 * whose folders ask for push get their pushers started.
 */
public class MailService extends Service {
    private static final String ACTION_RESET = "com.melletix.k9.service.MailService.resetAlarms";
    private static final String ACTION_CHECK_MAIL = "com.melletix.k9.service.MailService.checkMail";
    private static final String EXTRA_START_ID = "startId";

    private static volatile long nextCheck = -1;
    private static volatile boolean syncDisabled = true;

    /**
     * Sets the polls up again from the accounts' current intervals.
     */
    public static void restart(Context context, Integer startId) {
        Intent intent = new Intent(context, MailService.class);
        intent.setAction(ACTION_RESET);
        if (startId != null) {
            intent.putExtra(EXTRA_START_ID, startId);
        }
        context.startService(intent);
    }

    /**
     * True when no account polls.
     */
    public static boolean isSyncDisabled() {
        return syncDisabled;
    }

    /**
     * When the next poll is due (ms since the epoch); -1 when none is.
     */
    public static long getNextPollTime() {
        return nextCheck;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : ACTION_RESET;
        MLog.info(MLog.getTag(this), "MailService.onStart(" + action + ", " + startId + ")");
        if (ACTION_CHECK_MAIL.equals(action)) {
            checkMail();
        } else {
            long now = System.currentTimeMillis();
            for (Account account : Preferences.getPreferences(this).getAccounts()) {
                PollHelper.getInstance().schedulePoll(account, now);
                if (account.getPreferences().getFolderPushMode() != Account.FolderMode.NONE) {
                    K9.app.getCommandManager(account.getUuid()).startPushers();
                } else {
                    K9.app.getCommandManager(account.getUuid()).stopPushers();
                }
            }
        }
        reschedule();
        return START_NOT_STICKY;
    }

    /**
     * Checks the mail of every account whose poll is due and sets its next poll.
     */
    private void checkMail() {
        long now = System.currentTimeMillis();
        PollHelper polls = PollHelper.getInstance();
        for (Account account : polls.getPollingAccounts()) {
            Long due = polls.getPollTime(account);
            if (due != null && due <= now) {
                MLog.info(MLog.getTag(this), "Polling account " + account.getDescription());
                K9.app.getMessagingController(account).checkMail(null);
                polls.schedulePoll(account, now);
            }
        }
    }

    private void reschedule() {
        long next = -1;
        PollHelper polls = PollHelper.getInstance();
        for (Account account : polls.getPollingAccounts()) {
            Long time = polls.getPollTime(account);
            if (time != null && (next == -1 || time < next)) {
                next = time;
            }
        }
        nextCheck = next;
        syncDisabled = next == -1;
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, MailService.class);
        intent.setAction(ACTION_CHECK_MAIL);
        PendingIntent pi = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(pi);
        if (next != -1) {
            alarms.set(AlarmManager.RTC_WAKEUP, next, pi);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
