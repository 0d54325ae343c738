package pl.meldetro.securemail.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melletix.k9.Preferences;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import java.util.ArrayList;

import pl.meldetro.securemail.R;

/**
 * The mail widget: a list of messages filled by {@link EmailWidgetFactory}. A tap on a row or on
 * the footer comes back here and opens the screen its fill-in intent names. The calendar widget is
 * the same provider with its own list service and layout.
 */
public class WidgetBroadcastReceiver extends AppWidgetProvider {

    static final String ACTION_OPEN = "pl.meldetro.securemail.widget.OPEN";
    static final String EXTRA_TARGET = "widget_target";

    /** The service whose factory fills the widget's list. */
    protected Class<?> listService() {
        return EmailWidgetService.class;
    }

    protected int layout() {
        return R.layout.email_widget;
    }

    /** The screen a tap opens. */
    protected Class<?> targetActivity() {
        return MessageListActivity.class;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            Intent service = new Intent(context, listService());
            service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data makes each widget's adapter intent distinct, so each gets its own factory.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));

            Intent open = new Intent(context, getClass()).setAction(ACTION_OPEN);
            PendingIntent template = PendingIntent.getBroadcast(context, widgetId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            RemoteViews views = new RemoteViews(context.getPackageName(), layout());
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
                target.setClass(context, targetActivity());
                target.setSelector(null);
                target.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(target);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /** The fill-in of the footer: the message list of the widget's account (or combined view) and folder. */
    static Intent createFolderIntent(Context context, String accountKey, String folderName) {
        Preferences prefs = Preferences.getPreferences(context);
        Intent target;
        if (accountKey.equalsIgnoreCase("all_messages")) {
            target = MessageListActivity.createSearchAccountIntent(context, prefs.getAllMessagesAccount());
        } else if (accountKey.equalsIgnoreCase("unified_inbox")) {
            target = MessageListActivity.createSearchAccountIntent(context, prefs.getUnifiedInboxAccount());
        } else {
            target = MessageListActivity.createFolderIntent(context, prefs.getAccount(accountKey), folderName);
        }
        return new Intent().putExtra(EXTRA_TARGET, target);
    }

    /**
     * The fill-in of a message row: the message opened over the unified inbox for a combined
     * widget, else over its own folder. The widget's list of references is not passed on: the
     * message list pages through its own.
     */
    static Intent createMessageIntent(Context context, MessageReference ref, ArrayList<MessageReference> messageRefs,
                                      boolean allAccounts) {
        Preferences prefs = Preferences.getPreferences(context);
        Intent target = allAccounts
                ? MessageListActivity.createSearchAccountIntent(context, prefs.getUnifiedInboxAccount())
                : MessageListActivity.createFolderIntent(context, prefs.getAccount(ref.accountUuid), ref.folderName);
        return new Intent().putExtra(EXTRA_TARGET, MessageListActivity.withMessageReference(target, ref));
    }
}
