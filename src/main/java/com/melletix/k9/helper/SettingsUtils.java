package com.melletix.k9.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.Preferences;

/**
 * Global settings kept in the app's shared preferences: local synchronization (on unless turned
 * off), unread-first sorting of the message list, and hiding the sort panel.
 */
public class SettingsUtils {

    private static final String LOCAL_SYNCHRONIZATION = "localSynchronization";
    private static final String UNREAD_FIRST = "sortUnreadFirst";
    private static final String HIDE_SORT_PANEL = "hideSortPanel";

    private static SharedPreferences storage(Context context) {
        return Preferences.getPreferences(context).getSharedPreferences();
    }

    public static boolean isSyncEnabled(Context context) {
        return storage(context).getBoolean(LOCAL_SYNCHRONIZATION, true);
    }

    public static void toggleSync(Context context) {
        storage(context).edit().putBoolean(LOCAL_SYNCHRONIZATION, !isSyncEnabled(context)).commit();
    }

    public static void enableLocalSynchronization(Context context) {
        storage(context).edit().putBoolean(LOCAL_SYNCHRONIZATION, true).commit();
    }

    public static boolean isUnreadFirst(Context context) {
        return storage(context).getBoolean(UNREAD_FIRST, false);
    }

    public static void setUnreadFirst(Context context, boolean unreadFirst) {
        storage(context).edit().putBoolean(UNREAD_FIRST, unreadFirst).commit();
    }

    /**
     * The unread-first flag the message lists load with.
     */
    public static boolean getMessageListSettings(Context context) {
        return isUnreadFirst(context);
    }

    public static boolean isHideSortPanelEnabled(Context context) {
        return storage(context).getBoolean(HIDE_SORT_PANEL, false);
    }
}
