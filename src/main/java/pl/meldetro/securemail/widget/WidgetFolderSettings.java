package pl.meldetro.securemail.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account and folder a mail widget shows, kept per widget id. The account key is an account
 * uuid or one of the combined views "all_messages" and "unified_inbox"; a widget with no stored
 * key shows the unified inbox.
 */
class WidgetFolderSettings {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("email_widget", Context.MODE_PRIVATE);
    }

    static String loadAccountKey(Context context, int widgetId) {
        return prefs(context).getString("account_" + widgetId, "unified_inbox");
    }

    static String loadFolderName(Context context, int widgetId) {
        return prefs(context).getString("folder_" + widgetId, null);
    }
}
