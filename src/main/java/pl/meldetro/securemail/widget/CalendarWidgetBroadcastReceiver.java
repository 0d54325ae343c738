package pl.meldetro.securemail.widget;

import android.content.Context;
import android.content.Intent;

import com.melletix.k9.activity.exchange.calendar.EditCalendarActivity;
import com.melletix.k9.mail.exchange.calendar.Event;

import pl.meldetro.securemail.R;

/**
 * The calendar widget: the coming days' events of an account, filled by
 * {@link CalendarWidgetFactory}. A tap on an event comes back here and opens it in the editor, as
 * the mail widget opens its rows.
 */
public class CalendarWidgetBroadcastReceiver extends WidgetBroadcastReceiver {

    @Override
    protected Class<?> listService() {
        return CalendarWidgetService.class;
    }

    @Override
    protected int layout() {
        return R.layout.calendar_widget;
    }

    @Override
    protected Class<?> targetActivity() {
        return EditCalendarActivity.class;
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
