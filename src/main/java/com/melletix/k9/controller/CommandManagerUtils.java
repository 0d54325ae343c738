/*
 * Builds, posts and cancels Android status-bar notifications for an account's mail events: new
 * mail, send failure, and ongoing fetch or send progress. Each notification is keyed by a string
 * tag, a prefix plus the account number, which NotificationIdManager maps to an int id. Posting
 * uses getOrCreateId, while cancelling checks hasId first, so a tag that was never posted is
 * skipped without creating an id. folderNotification gives new-mail and send-failure notices their
 * shared tap-to-open-folder setup, and applyNotificationAlerts adds sound, vibration and LED
 * outside quiet time. New-mail and send-failure posts are skipped when the account suppresses
 * notifications, and progress posts appear only when sync notifications are on.
 */
package com.melletix.k9.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.NotificationIdManager;

public class CommandManagerUtils {

    /**
     * A null folder is ignored, so callers may pass one they never managed to obtain.
     */
    public static void closeFolder(Folder folder) {
        if (folder != null) {
            folder.close();
        }
    }

    public static void cancelNotification(String tag) {
        NotificationManager notifMgr = (NotificationManager)K9.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An unknown tag is a no-op, so this never registers an id.
        if (NotificationIdManager.hasId(tag))
            notifMgr.cancel(NotificationIdManager.getId(tag));
    }

    /**
     * A ledMode of 0 selects slow LED blinking, any other value fast blinking.
     */
    public static void applyNotificationAlerts(NotificationCompat.Builder builder, String ringtone, long[] vibrationPattern, Integer ledColor, int ledMode, boolean alert) {
        // The default of 100 is the off time for fast blinking, and slow mode raises it to 2000.
        // For example, ledMode 0 gives 500 ms on and 2000 ms off, and ledMode 1 gives 100 ms on
        // and 100 ms off.
        int offMs = 100;
        // During quiet time nothing is set on the builder: no sound, vibration or lights.
        if (!K9.isQuietTime()) {
            // With alert false, sound and vibration are left out but the LED may still be set.
            if (alert) {
                // A null or empty ringtone leaves the sound unset.
                if (ringtone != null && !TextUtils.isEmpty(ringtone)) {
                    builder.setSound(Uri.parse(ringtone));
                }
                if (vibrationPattern != null) {
                    builder.setVibrate(vibrationPattern);
                }
            }
            // A null colour means no lights at all.
            if (ledColor != null) {
                int onMs;
                if (ledMode == 0) {
                    onMs = 500;
                    offMs = 2000;
                } else {
                    onMs = 100;
                }
                builder.setLights(ledColor, onMs, offMs);
            }
        }
    }

    /**
     * Cancels a notification that was previously set
     */
    public static void cancelNewMessageNotification(Context context, Account account) {
        cancelNewMessageNotificationById(context, account.getAccountNumber());
    }

    public static void cancelNewMessageNotificationById(Context context, int accountNumber) {
        NotificationManager notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag must match the one notifyNewMail posts under, or nothing is cancelled.
        String tag = "NewMessage" + accountNumber;
        if (NotificationIdManager.hasId(tag))
            notifMgr.cancel(NotificationIdManager.getId(tag));
    }

    /** A mail notification that goes when tapped and opens the account's folder. */
    private static NotificationCompat.Builder folderNotification(Account account, String folderName) {
        NotificationCompat.Builder builder= new NotificationCompat.Builder(K9.app);
        builder.setSmallIcon(R.drawable.stat_notify_email_generic);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        Intent i = MessageListActivity.createFolderIntent(K9.app, account, folderName);
        // The request code comes from the clock, so intents made in different milliseconds get
        // separate PendingIntents. With an equal code, FLAG_UPDATE_CURRENT replaces the extras of
        // the existing one.
        builder.setContentIntent(PendingIntent.getActivity(K9.app, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    public static void notifySendFailure(Account account, String titleText, String destinationFolder) {
        final NotificationManager notifMgr =
                (NotificationManager)K9.app.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = folderNotification(account, destinationFolder);
        builder.setTicker(K9.app.getString(R.string.send_failure_subject));
        builder.setContentTitle(K9.app.getString(R.string.send_failure_subject));
        builder.setContentText(titleText);

        // Red with ledMode 1 blinks fast at 100/100 ms, and the null ringtone and pattern mean no
        // sound or vibration.
        applyNotificationAlerts(builder, null, null, Color.RED, 1, true);

        if (!account.suppressesNotifications(K9.app)) {
            // There is one id per account, so a later failure replaces the earlier notice.
            notifMgr.notify(NotificationIdManager.getOrCreateId("SendFailed" + account.getAccountNumber()), builder.getNotification());
        }
    }

    /**
     * Tells of new unread mail in the folder: the account, the subject of the message given and
     * the count; tapping opens the folder. MessageListActivity cancels it by the same tag.
     */
    public static void notifyNewMail(Account account, String folderName, IMessage message, int count) {
        final NotificationManager notifMgr =
                (NotificationManager)K9.app.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = folderNotification(account, folderName);
        // The count appears as the notification's number.
        builder.setNumber(count);
        builder.setTicker(message.getSubject());
        builder.setContentTitle(account.getDisplayName());
        builder.setContentText(message.getSubject());

        // Uses the account's chip colour with slow blinking at 500/2000 ms.
        applyNotificationAlerts(builder, null, null, account.getChipColor(), 0, true);

        if (!account.suppressesNotifications(K9.app)) {
            notifMgr.notify(NotificationIdManager.getOrCreateId("NewMessage" + account.getAccountNumber()), builder.getNotification());
        }
    }

    public static void showFetchingNotification(Account account, Folder folder) {
        // With sync notifications off, nothing is shown.
        if (account.isNotifySync()) {
            final NotificationManager notifMgr =
                    (NotificationManager)K9.app.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder= new NotificationCompat.Builder(K9.app);
            builder.setSmallIcon(R.drawable.notif_refresh);
            builder.setWhen(System.currentTimeMillis());
            // Ongoing notifications cannot be swiped away, so they stay until cancelled by tag.
            builder.setOngoing(true);
            builder.setTicker(K9.app.getString(R.string.notification_bg_sync_ticker, account.getDisplayName(), folder.getName()));

            builder.setContentTitle(K9.app.getString(R.string.notification_bg_sync_title));
            builder.setContentText(account.getDisplayName() + K9.app.getString(R.string.notification_bg_title_separator) + folder.getName());

            // Tapping opens the inbox, not the folder being fetched.
            Intent i = MessageListActivity.createFolderIntent(K9.app, account, account.getInboxFolderName());
            builder.setContentIntent(PendingIntent.getActivity(K9.app, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT));

            notifMgr.notify(NotificationIdManager.getOrCreateId("FetchingEmail" + account.getAccountNumber()), builder.getNotification());
        }
    }

    public static void cancelFetchingNotification(Account account) {
        if (account.isNotifySync())
        {
            String tag = "FetchingEmail" + account.getAccountNumber();
            cancelNotification(tag);
        }
    }

    /**
     * Same check and tag as cancelFetchingNotification.
     */
    public static void cancelFetchingNotificationAgain(Account account) {
        if (account.isNotifySync())
        {
            String tag = "FetchingEmail" + account.getAccountNumber();
            cancelNotification(tag);
        }
    }

    public static void showSendingNotification(Account account) {
        if (account.isNotifySync())
        {
            final NotificationManager notifMgr =
                    (NotificationManager)K9.app.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder= new NotificationCompat.Builder(K9.app);
            builder.setSmallIcon(R.drawable.notif_sync);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setTicker(K9.app.getString(R.string.notification_bg_send_ticker, account.getDisplayName()));

            builder.setContentTitle(K9.app.getString(R.string.notification_bg_send_title));
            builder.setContentText(account.getDisplayName());

            Intent i = MessageListActivity.createFolderIntent(K9.app, account, account.getOutboxFolderName());
            builder.setContentIntent(PendingIntent.getActivity(K9.app, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT));

            // Reuses the FetchingEmail tag, so a send notice replaces a fetch notice for the same
            // account and cancelFetchingNotification removes it too.
            String tag = "FetchingEmail" + account.getAccountNumber();
            notifMgr.notify(NotificationIdManager.getOrCreateId(tag), builder.getNotification());
        }
    }

    public static void notifySendFailureToOutbox(Account account, String titleText) {
        // The outbox is the folder opened when the failure notice is tapped.
        notifySendFailure(account, titleText, account.getOutboxFolderName());
    }

    public static void notifySendFailureToDrafts(Account account, String titleText) {
        // The drafts folder is the folder opened when the failure notice is tapped.
        notifySendFailure(account, titleText, account.getDraftsFolderName());
    }
}
