package com.melletix.k9.activity.exchange.calendar;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.EventLoader;

import java.util.ArrayList;

import pl.meldetro.securemail.R;

/**
 * The month view: a CalendarView list of week rows from 1970 to 2037, the name of the month in
 * focus above it, and the events of the weeks shown, read from the calendar events again whenever
 * those change. Without miniMonth each day lists its events.
 */
public class SimpleMonthCalendarFragment extends SherlockFragment implements AbsListView.OnScrollListener {

    /** Pixels the list leaves above the first week of a month it moves to. */
    static int topOffset = 0;
    private static final int WEEKS_SHOWN = 6;

    protected final Time time = new Time();
    /** A day of the month in focus, which moves with the scrolling; time keeps the day chosen. */
    private final Time focus = new Time();
    protected boolean miniMonth;
    protected CalendarView listView;
    protected TextView monthName;
    protected View trialBar;
    private int firstDayOfWeek;
    private int weekCount;
    private int focusMonth;
    private EventLoader eventLoader;
    private final ArrayList<Event> events = new ArrayList<Event>();

    private final ContentObserver eventsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadEvents();
        }
    };

    private final BaseAdapter weekAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return weekCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleMonthCalendarView view = (SimpleMonthCalendarView) convertView;
            if (view == null) {
                view = new SimpleMonthCalendarView(getActivity());
            }
            int height = listView.getHeight() / WEEKS_SHOWN;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height > 0 ? height : (int) (80 * getResources().getDisplayMetrics().density)));
            view.setWeekParams(weekStart(position), focusMonth, events);
            return view;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        eventLoader = new EventLoader(getActivity());
        // Time counts week days from Sunday as 0, Calendar from Sunday as 1.
        firstDayOfWeek = java.util.Calendar.getInstance().getFirstDayOfWeek() - 1;
        Time last = new Time(Time.TIMEZONE_UTC);
        last.set(31, 11, 2037);
        weekCount = Time.getWeeksSinceEpochFromJulianDay(Time.getJulianDay(last.toMillis(true), 0), firstDayOfWeek) + 1;
        // Keeps the constructor arguments across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.exchange_calendar_month_view, null);
        monthName = (TextView) view.findViewById(R.id.month_name);
        trialBar = view.findViewById(R.id.exchange_trial_bar);
        LinearLayout dayNames = (LinearLayout) view.findViewById(R.id.month_day_names);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getActivity());
            name.setGravity(Gravity.CENTER);
            name.setText(DateUtils.getDayOfWeekString((firstDayOfWeek + i) % 7 + 1, DateUtils.LENGTH_SHORT));
            dayNames.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        listView = (CalendarView) view.findViewById(R.id.month_list);
        listView.setAdapter(weekAdapter);
        listView.setOnScrollListener(this);
        goTo(time);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        eventLoader.startBackgroundThread();
        getActivity().getContentResolver().registerContentObserver(CalendarProvider.eventsUri, true, eventsObserver);
        loadEvents();
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(eventsObserver);
        eventLoader.stopBackgroundThread();
        super.onPause();
    }

    /** Shows the month of the given time, its first week at the top. */
    public void goTo(Time goTo) {
        Time first = new Time(goTo);
        first.monthDay = 1;
        int day = Time.getJulianDay(first.normalize(true), first.gmtoff);
        setFocus(day);
        listView.setSelectionFromTop(Time.getWeeksSinceEpochFromJulianDay(day, firstDayOfWeek), topOffset);
        loadEvents();
    }

    /** Reads the events of the weeks shown and those next to them. */
    protected void loadEvents() {
        if (miniMonth || listView == null) {
            return;
        }
        // From the week before the one in focus, which may not be laid out yet.
        int week = Time.getWeeksSinceEpochFromJulianDay(Time.getJulianDay(focus.toMillis(true), focus.gmtoff), firstDayOfWeek);
        int start = weekStart(Math.max(0, week - 1));
        final ArrayList<Event> loaded = new ArrayList<Event>();
        eventLoader.loadEventsInBackground((WEEKS_SHOWN + 3) * 7, loaded, start, new Runnable() {
            @Override
            public void run() {
                events.clear();
                events.addAll(loaded);
                refreshRows();
            }
        }, null);
    }

    private int weekStart(int position) {
        int diff = Time.THURSDAY - firstDayOfWeek;
        if (diff < 0) {
            diff += 7;
        }
        return Time.EPOCH_JULIAN_DAY - diff + position * 7;
    }

    /** The month of the day becomes the one in focus and named in the title. */
    private void setFocus(int julianDay) {
        focus.setJulianDay(julianDay);
        if (focus.month != focusMonth || monthName.length() == 0) {
            focusMonth = focus.month;
            monthName.setText(DateUtils.formatDateTime(getActivity(), focus.toMillis(true),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
            refreshRows();
        }
    }

    /**
     * Shows the focus month and events in the rows on screen; new rows take them in getView. The
     * list's data is left alone, which would undo a position set before its first layout.
     */
    private void refreshRows() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            SimpleMonthCalendarView row = (SimpleMonthCalendarView) listView.getChildAt(i);
            row.setWeekParams(row.getFirstJulianDay(), focusMonth, events);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View top = view.getChildAt(0);
        if (top == null) {
            return;
        }
        // The month of the last day of the first week shown more than the offset.
        int row = firstVisibleItem + (top.getBottom() <= topOffset ? 1 : 0);
        setFocus(weekStart(row) + 6);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            loadEvents();
        }
    }
}
