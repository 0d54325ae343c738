package pl.meldetro.securemail.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

/**
 * The account and number of days a calendar widget shows, kept per widget id. A widget with no
 * stored account shows the default account's calendar, for a week.
 */
class CalendarWidgetSettings {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("calendar_widget", Context.MODE_PRIVATE);
    }

    static String loadAccountUuid(Context context, int widgetId) {
        String uuid = prefs(context).getString("account_" + widgetId, null);
        if (uuid == null) {
            Account account = Preferences.getPreferences(context).getDefaultAccount();
            uuid = account != null ? account.getUuid() : null;
        }
        return uuid;
    }

    static int loadDaysAhead(Context context, int widgetId) {
        return prefs(context).getInt("days_" + widgetId, 7);
    }
}
