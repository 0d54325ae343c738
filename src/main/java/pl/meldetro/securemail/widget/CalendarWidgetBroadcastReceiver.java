package pl.meldetro.securemail.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melletix.k9.activity.exchange.calendar.EditCalendarActivity;
import com.melletix.k9.mail.exchange.calendar.Event;

import pl.meldetro.securemail.R;

/**
 * The calendar widget: the coming days' events of an account, filled by
 * {@link CalendarWidgetFactory}. A tap on an event comes back here and opens it in the editor.
 */
public class CalendarWidgetBroadcastReceiver extends AppWidgetProvider {

    static final String ACTION_OPEN = "pl.meldetro.securemail.widget.OPEN_EVENT";
    private static final String EXTRA_TARGET = "widget_target";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            Intent service = new Intent(context, CalendarWidgetService.class);
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data makes each widget's adapter intent distinct, so each gets its own factory.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

            Intent open = new Intent(context, CalendarWidgetBroadcastReceiver.class).setAction(ACTION_OPEN);
            PendingIntent template = PendingIntent.getBroadcast(context, widgetId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.calendar_widget);
            views.setRemoteAdapter(R.id.widget_list, service);
            views.setPendingIntentTemplate(R.id.widget_list, template);
            manager.updateAppWidget(widgetId, views);
            manager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_OPEN.equals(intent.getAction())) {
            Intent target = intent.getParcelableExtra(EXTRA_TARGET);
            if (target != null) {
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(target);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * The fill-in of an event row: the editor on the stored calendar item, as the editor reads
     * its extras.
     */
    static Intent createEventIntent(Context context, Event event, String accountUuid, boolean sendResponse) {
        Intent target = new Intent(context, EditCalendarActivity.class);
        target.putExtra("account", accountUuid);
        target.putExtra("calendar_id", event.calenarId);
        target.putExtra("event_start_millis", event.startMillis);
        target.putExtra("event_end_millis", event.endMillis);
        // The key is spelled "reponse" as the editor reads it.
        target.putExtra("reponse", sendResponse);
        return new Intent().putExtra(EXTRA_TARGET, target);
    }
}
