/*
 * Builds the row factory for a calendar widget's list from the widget id that the list's intent
 * carries.
 */
package pl.meldetro.securemail.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands each calendar widget's list the factory of its rows.
 */
public class CalendarWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // An intent without the id passes INVALID_APPWIDGET_ID to the factory.
        return new CalendarWidgetFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
    }
}
