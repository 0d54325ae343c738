package com.melletix.k9.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;

/**
 * Puts the number of unread messages in all inboxes on the launcher icon, through the launchers'
 * badge broadcast.
 */
public class AppIconBadgeInstaller {

    private final Context context;

    public AppIconBadgeInstaller(Context context) {
        this.context = context;
    }

    public void install() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch == null ? null : launch.getComponent();
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", unreadCount());
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }

    private int unreadCount() {
        int count = 0;
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            try {
                count += Math.max(0, account.getLocalStore().getFolder(account.getInboxFolderName()).getUnreadMessageCount());
            } catch (MessagingException e) {
                MLog.error(MLog.getTag(this), "Couldn't get unread count: " + e.getMessage());
            }
        }
        return count;
    }
}
