/*
 * Supplies the rows of a calendar home-screen widget list. onCreate or onDataSetChanged first
 * loads the account and day range saved in CalendarWidgetSettings. reloadEvents then reads the
 * account's local calendar database, adds recurring instances and groups the events into one list
 * per start day in eventGroups. getCount and getViewAt walk eventGroups as one flat sequence in
 * which each day gives a separator row followed by its event rows. Separator rows show the weekday
 * and date, shaded by whether the day is past, today or future. Event rows show title, time,
 * location, flag icons and a click fill-in intent.
 */
package pl.meldetro.securemail.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.RecurrenceEventManager;
import com.melletix.k9.mail.exchange.calendar.Utils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import pl.meldetro.securemail.R;

public class CalendarWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * These fields are shared by every instance and filled once per process by the first
     * constructor; snippetDivider doubles as the already-loaded marker tested there.
     */
    private static int sendersFontSize;
    private static int subjectFontSize;
    private static int dateFontSize;
    private static int defaultTextColor;
    private static int lightTextColor;
    private static String snippetDivider;

    private final Context context;
    private final int widgetId;

    private int daysAhead;
    private String accountUuid;
    private Account account;

    /**
     * Holds one non-empty list per start day, in the order of the event set. reloadEvents or
     * onDataSetChanged replaces it as a whole rather than editing it; an empty list means the
     * widget shows no rows.
     */
    private List<List<Event>> eventGroups = new ArrayList<List<Event>>();

    public CalendarWidgetFactory(Context context, int widgetId) {
        MLog.debug(MLog.getTag(this), "Creating CalendarWidget with id = " + widgetId);

        // Only the application context is kept; it serves resources, preferences and intents for
        // the factory's whole lifetime.
        this.context = context.getApplicationContext();
        this.widgetId = widgetId;

        // Resources are read only while snippetDivider is still null, so later widgets reuse the
        // values read by the first one.
        if (snippetDivider == null) {
            Resources resources = this.context.getResources();
            snippetDivider = resources.getString(R.string.message_list_subject_snippet_divider);
            sendersFontSize = resources.getDimensionPixelSize(R.dimen.widget_senders_font_size);
            subjectFontSize = resources.getDimensionPixelSize(R.dimen.widget_subject_font_size);
            dateFontSize = resources.getDimensionPixelSize(R.dimen.widget_date_font_size);
            defaultTextColor = resources.getColor(R.color.widget_default_text_color);
            defaultTextColor = resources.getColor(R.color.widget_default_text_color);
            lightTextColor = resources.getColor(R.color.widget_light_text_color);
        }
    }

    @Override
    public void onCreate() {
        loadAccount();
    }

    /**
     * Reads this widget's saved account id and day count, then resolves the account. Returns false
     * when no account matches the id, leaving account null.
     */
    private boolean loadAccount() {
        boolean result = true;

        accountUuid = CalendarWidgetSettings.loadAccountUuid(context, widgetId);
        daysAhead = CalendarWidgetSettings.loadDaysAhead(context, widgetId);
        account = Preferences.getPreferences(context).getAccount(accountUuid);

        if (account == null) {
            MLog.warn(MLog.getTag(this), "Ooops, seems that mAccount is NULL");
            result = false;
        }
        return result;
    }

    @Override
    public int getCount() {
        // Each day group adds its events plus one separator row. Example: groups of 2 and 1 events
        // give 3 + 2 = 5 rows.
        int count = 0;

        for (List<Event> l : eventGroups) {
            count += l.size();
        }
        count += eventGroups.size(); // add separator count

        return count;
    }

    /**
     * Maps a flat row position to an event by subtracting each day's block of size + 1 rows until
     * the position falls inside a block, where index 0 is the separator and 1..size are events.
     * Example with groups of 2 and 1: position 4 is greater than 2, so idx becomes 4 - 3 = 1, and
     * 1 <= 1 returns event 0 of the second group.
     */
    private Event getEvent(int position) {
        // Separator positions return null here; without this check an idx of 0 would reach
        // l.get(-1).
        if (isSeparatorPosition(position)) {
            return null;
        } else {

            // find event for this position
            int idx = position;
            for (List<Event> l : eventGroups) {
                if (idx <= l.size()) {
                    // idx counts also separator element
                    return l.get(idx -1);
                } else {
                    idx -= (l.size() + 1); // skip this day's events and its separator
                }
            }
        }
        // Reached only when the position lies past the last row.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (isSeparatorPosition(position)) {
            return buildSeparatorView(position);
        } else {
            return buildEventView(position);
        }
    }

    /**
     * Separator rows sit at the running start of each day block: with groups of 2 and 1 events
     * these are positions 0 and 3.
     */
    private boolean isSeparatorPosition(int position) {
        int idx = 0;
        for (List<Event> l : eventGroups) {
            if (position == idx) {
                return true;
            }
            idx += (l.size() + 1);
        }
        return false;
    }

    /**
     * Builds the day header for the block starting at position. The following row is that day's
     * first event, which always exists because groupByDay never creates an empty group.
     */
    private RemoteViews buildSeparatorView(int position) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.calendar_widget_list_item_separator);

        /* The separator shows the day of the event that follows it. */
        Event event = getEvent(position+1);

        TimeZone tz = TimeZone.getDefault();
        tz.getDisplayName(false, TimeZone.SHORT);
        String timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        Time myTime = new Time(timezone);
        // setJulianDay turns the event's start day number into milliseconds, which are used below
        // for the formatted date.
        long startDay = myTime.setJulianDay(event.startDay);
        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.setLength(0);
        myTime = new Time(timezone);
        long now = System.currentTimeMillis();
        myTime.set(now);
        Time.getJulianDay(now, myTime.gmtoff);
        // The weekday name comes from the event's start instant in the default zone and locale,
        // while the date text comes from the Julian-day milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        String dayString = format.format(new Date(event.getStartMillis()));

        mStringBuilder.setLength(0);
        java.util.Formatter mFormatter1 = new Formatter(mStringBuilder, Locale.getDefault());
        String date = DateUtils.formatDateRange(context, mFormatter1, startDay, startDay, DateUtils.FORMAT_SHOW_DATE,
                timezone).toString();
        view.setTextViewText(R.id.day,dayString);
        view.setTextViewText(R.id.date, date);

        // Both dates pass through EasUtils.startOfDay before they are compared. A later day gets
        // the header background color, an earlier day the secondary drawable, and the same day the
        // week_saturday color.
        Date today = EasUtils.startOfDay(new Date());
        Date currentEvent = EasUtils.startOfDay(new Date(event.getStartMillis()));
        if (currentEvent.getTime() > today.getTime()) {
            view.setInt(R.id.calendar_widget_list_item_separator, "setBackgroundResource", R.color.calendar_month_day_header_bg);
        } else if (currentEvent.getTime() < today.getTime()) {
            view.setInt(R.id.calendar_widget_list_item_separator, "setBackgroundResource", R.drawable.agenda_item_bg_secondary);
        } else {
            view.setInt(R.id.calendar_widget_list_item_separator, "setBackgroundResource", R.color.week_saturday);
        }


        return view;
    }

    /**
     * Builds one event row. getViewAt calls it only for non-separator positions, so getEvent finds
     * an event here.
     */
    private RemoteViews buildEventView(int position) {


        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.calendar_widget_list_item);

        Event event = getEvent(position);

        Preferences prefs = Preferences.getPreferences(K9.app);
        Account account = prefs.getAccount(accountUuid);
        // The color chip comes from the widget's account, not from the event itself.
        int color = Utils.getDisplayColor(account.getChipColor());
        view.setInt(R.id.agenda_item_color, "setBackgroundColor", color);

        // A null or empty title falls back to the no_title_label string.
        String title = event.title != null? event.title.toString() : null;
        view.setTextViewText(R.id.title,
                styleText((title == null || title.length() == 0)? context.getString(R.string.no_title_label) : title,
                        sendersFontSize, defaultTextColor));

        long startMillis = event.getStartMillis();
        long endMillis = event.getEndMillis();
        int flags = 0;
        String timezone = "UTC";
        // All-day events are formatted in UTC without a time. Other events use the device zone's
        // id and show the time.
        if (event.allDay) {
            timezone = "UTC";
        } else {
            timezone = TimeZone.getDefault().getID();
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // The 24-hour setting of the device applies to both all-day and timed events.
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.setLength(0);
        java.util.Formatter mFormatter1 = new Formatter(mStringBuilder, Locale.getDefault());
        // formatDateRange covers start to end in the chosen zone; for all-day events this text is
        // replaced below.
        String date = DateUtils.formatDateRange(context, mFormatter1, startMillis, endMillis, flags, timezone).toString();
        String result;

        if (!event.allDay) {
            Time t = new Time(timezone);
            t.set(startMillis);
            TimeZone tz = TimeZone.getTimeZone(timezone);
            // Timed events append the zone's short display name, in its daylight-saving form when
            // the start instant falls in DST; a zone whose id is GMT is shown by its id instead.
            String tname = (tz != null && !tz.getID().equals("GMT"))? tz.getDisplayName(t.isDst != 0, TimeZone.SHORT) : timezone;
            result = date + " (" + tname +")";
        } else {
            // All-day events show only this fixed text and no formatted date.
            result = "(all day)";
        }
        view.setTextViewText(R.id.when, result);
        if (event.isRepeating) {
            view.setViewVisibility(R.id.repeat, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.repeat, View.GONE);
        }

        CharSequence where = event.location;
        // Location is shown only when it has text; otherwise the view is set to GONE so it takes
        // no space.
        if (where == null || where.toString() == null || where.toString().length() <= 0) {
            view.setViewVisibility(R.id.where, View.GONE);
        } else {
            view.setViewVisibility(R.id.where, View.VISIBLE);
            view.setTextViewText(R.id.where, where);
        }

        if (event.hasAlarm) {
            view.setViewVisibility(R.id.alarm, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.alarm, View.GONE);
        }
        // A storage failure while setting the click intent is only printed, and the row is still
        // returned without a fill-in intent.
        try {
            setEventClickIntent(view, R.id.widget_event, event);
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        loadingView.setTextViewText(R.id.loading_text, context.getString(R.string.widget_loading));
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        // Reports three view types; the rows built here use the separator and event layouts.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so an id refers to whatever sits at that position after a reload.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * If the account cannot be loaded, the previously loaded eventGroups are cleared.
     */
    @Override
    public void onDataSetChanged() {

        // reload widget settings
        if (loadAccount()) {
            reloadEvents();
        } else {
            MLog.warn(MLog.getTag(this), "Unable to re-initialize email widget!");
            eventGroups = new ArrayList<List<Event>>();
        }
    }

    @Override
    public void onDestroy() {}


    /**
     * The window runs from now to daysAhead - 1 days later, so daysAhead 1 covers only today and 7
     * covers today plus six more days.
     */
    private void reloadEvents() {
        Date startDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        c.add(Calendar.DAY_OF_MONTH, daysAhead -1);
        Date endDate = c.getTime();

        TreeSet<Event> events = loadEventsBetween(startDate, endDate);

        TreeSet<Event> eventsRepeatable =  loadAllEvents();
        // Recurring series are expanded from all stored entries over Julian days computed with a
        // zero GMT offset, so these day bounds follow UTC rather than the device zone.
        int jDayStart = Time.getJulianDay(startDate.getTime(), 0);
        int jDayEnd = Time.getJulianDay(endDate.getTime(), 0);
        try {
            // Expanded instances join the range events in one TreeSet, which drops any instance
            // whose compareTo equals that of an event already present. A storage failure leaves
            // only the events loaded by date range.
            events.addAll(RecurrenceEventManager.getRecurringEvents(eventsRepeatable, jDayStart, jDayEnd));
        } catch (UnavailableStorageException e) {
            e.printStackTrace();

        }

        // groupByDay relies on the set's iteration order to keep each day's events next to each
        // other.
        eventGroups = groupByDay(events);
    }

    /**
     * Keeps entries starting from the start of the first day up to the end of the last day. Entries without a start time are skipped. Any failure is logged and the
     * events collected so far are returned.
     */
    private TreeSet<Event> loadEventsBetween(Date startDate, Date endDate) {

        startDate = EasUtils.startOfDay(startDate);
        // Adding one day (86400000 ms) and then taking the start of that day puts the exclusive
        // bound at the midnight after the last day. Example: at 10:00 on day D with daysAhead 3,
        // endDate is D+2 10:00, the bound becomes D+3 00:00 and the kept range is [D 00:00, D+3
        // 00:00).
        endDate = EasUtils.startOfDay(new Date(endDate.getTime() + 86400000L));

        TreeSet<Event> eventSet = new TreeSet<Event>();
        try {
            List<com.melletix.k9.mail.store.exchange.data.Calendar> list = CalendarDbManager.getCalendars(
                    account.getLocalCalendarStore()
                            .getDatabase()
            );
            if(!list.isEmpty()){
                for (com.melletix.k9.mail.store.exchange.data.Calendar c : list) {
                    if(c.getStartTime()!=null){
                        Event event = Event.generateEventFromCalendar(c, account);
                        long millis = event.startMillis;
                        boolean inRange = (millis >= startDate.getTime() && millis < endDate.getTime());
                        if (inRange) {
                            eventSet.add(event);
                        }
                    }
                }
            }
        } catch (Exception e) {
            MLog.error("CALENDAR", "Cannot import entries", e);
        }

        return eventSet;

    }

    /**
     * Loads every stored entry that has a start time, with no date filter, as the source for
     * recurrence expansion. Errors are logged, and the entries collected so far are returned.
     */
    private TreeSet<Event> loadAllEvents() {

        TreeSet<Event> eventSet = new TreeSet<Event>();
        try {
            List<com.melletix.k9.mail.store.exchange.data.Calendar> list = CalendarDbManager.getCalendars(
                    account.getLocalCalendarStore()
                            .getDatabase()
            );
            if(!list.isEmpty()){
                for (com.melletix.k9.mail.store.exchange.data.Calendar c : list) {
                    if(c.getStartTime()!=null){
                        Event event = Event.generateEventFromCalendar(c, account);
                        eventSet.add(event);
                    }
                }
            }
        } catch (Exception e) {
            MLog.error("CALENDAR", "Cannot import entries", e);
        }

        return eventSet;

    }

    private List<List<Event>> groupByDay(TreeSet<Event> events) {

        List<List<Event>> result = new ArrayList<List<Event>>();

        // A new list starts whenever startDay differs from that of the previous event. day starts
        // at -1, so the first event always opens a group, and an empty set gives an empty result.
        // Example: start days d, d, d+2 give a group of 2 events and a group of 1.
        int day = -1;
        List<Event> list = new ArrayList<Event>();
        for (Event e : events) {

            int nday = e.startDay;

            if (nday != day) {
                list = new ArrayList<Event>();
                result.add(list);
                day = nday;

            }
            list.add(e);
        }
        return result;
    }

    /**
     * Wraps the whole text in an absolute-pixel size span and, unless color is 0, a foreground
     * color span; a color of 0 therefore keeps the inherited color.
     */
    private CharSequence styleText(CharSequence text, int fontSize, int color) {
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        b.setSpan(new AbsoluteSizeSpan(fontSize), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (color != 0) {
            b.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /**
     * When the row is tapped, RemoteViews merges this fill-in intent into the list's
     * pending-intent template. An UnavailableStorageException from these calls leaves the row
     * without a click intent.
     */
    private void setEventClickIntent(RemoteViews remoteView, int buttonId, Event event) throws UnavailableStorageException {
        CalendarDbManager.getCalendar(
                account.getLocalCalendarStore()
                        .getDatabase(),
                event.calenarId
        );

        Intent intent = CalendarWidgetBroadcastReceiver.createEventIntent(context, event, accountUuid, false);
        remoteView.setOnClickFillInIntent(buttonId, intent);
    }

}
