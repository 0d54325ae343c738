/*
 * A list view that shows agenda rows through an AgendaWindowAdapter, keeps a Time in the view's
 * time zone as its anchor, and reports row clicks to the CalendarController. goTo moves the anchor
 * and then refreshes the adapter with it, while refresh reuses the current anchor. onResume and
 * onPause must bracket visibility. onResume rereads the zone, arms a recurring refresh and a
 * five-minute tick on the shared Handler, and resumes the adapter. onPause removes both callbacks.
 * Position helpers map list positions to adapter items and day adapters, and the scroll helpers
 * keep the top row's pixel offset.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melletix.k9.mail.exchange.calendar.CalendarController;
import com.melletix.k9.mail.exchange.calendar.CalendarController.EventInfo;
import com.melletix.k9.mail.exchange.calendar.Utils;

import pl.meldetro.securemail.R;

public class AgendaView extends ListView implements AdapterView.OnItemClickListener {
    private AgendaWindowAdapter adapter;
    private boolean showEventDetails;
    Handler handler = null;
    Context context;
    Time time;
    String timezone;

    /**
     * Hands itself to Utils.getTimeZone and is also run directly from onResume. It rereads the
     * zone and moves the anchor into it.
     */
    private final Runnable timezoneUpdater = new Runnable() {
        @Override
        public void run() {
            timezone = Utils.getTimeZone(context, this);
            time.switchTimezone(timezone);
        }
    };

    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(true);
            // Re-registers itself with the current zone after refreshing, so the refresh recurs
            // until onPause resets it.
            Utils.setMidnightUpdater(handler, this, timezone);
        }
    };

    private final Runnable timeTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes only when some visible row has already started, but always reschedules, so
            // the tick runs until cancelTimeTick.
            if (hasCurrentItem()) {
                refresh(true);
            }
            scheduleTimeTick();
        }
    };

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        timezone = Utils.getTimeZone(context, timezoneUpdater);
        time = new Time(timezone);
        setOnItemClickListener(this);
        setVerticalScrollBarEnabled(false);

        adapter = new AgendaWindowAdapter(context, this,
                Utils.getConfigBool(context,
                        R.bool.show_event_details_with_agenda));
        // Starts with -1, the same value refresh passes and isEventVisible treats as no event.
        adapter.setSelectedInstanceId(-1L);
        setAdapter(adapter);
        setCacheColorHint(context.getResources().getColor(
                R.color.agenda_item_not_selected));
        showEventDetails = Utils.getConfigBool(this.context,
                R.bool.show_event_details_with_agenda);
        setDivider(null);
        setDividerHeight(0);
        // Created last, so the scheduling methods must not run before initialize finishes.
        handler = new Handler();
    }

    final void scheduleTimeTick() {
        long now = System.currentTimeMillis();
        // Aligns ticks to five-minute multiples of epoch time: if now is 200000 ms past a
        // boundary, the delay is 300000 - 200000 = 100000 ms.
        long msToNextUpdate = 5 * 60 * 1000 - (now % (5 * 60 * 1000));
        // Removing first keeps at most one tick pending when this is called repeatedly.
        handler.removeCallbacks(timeTickRunnable);
        handler.postDelayed(timeTickRunnable, msToNextUpdate);
    }

    private void cancelTimeTick() {
        handler.removeCallbacks(timeTickRunnable);
    }

    /**
     * True if an attached child is a non-grayed day header on or before today, or a non-grayed
     * event that has started. Timed events compare start millis with now; all-day events compare
     * Julian days.
     */
    final boolean hasCurrentItem() {
        final int childCount = getChildCount();
        final long currentTime = System.currentTimeMillis();
        final Time time = new Time(timezone);
        time.set(currentTime);
        // Today's Julian day uses the offset of the view's zone, not UTC.
        final int currentJulianDay = Time.getJulianDay(currentTime, time.gmtoff);

        for (int i = 0; i < childCount; i++) {
            final Object tag = getChildAt(i).getTag();
            if (tag instanceof AgendaByDayAdapter.ViewHolder) {
                final AgendaByDayAdapter.ViewHolder vh = (AgendaByDayAdapter.ViewHolder) tag;
                if (vh.julianDay <= currentJulianDay && !vh.grayed) {
                    return true;
                }
            }
            else if (tag instanceof AgendaBaseAdapter.ViewHolder) {
                final AgendaBaseAdapter.ViewHolder vh = (AgendaBaseAdapter.ViewHolder) tag;
                if (vh.grayed) {
                    continue;
                }
                if ((!vh.allDay && vh.startTimeMillis <= currentTime)
                        || (vh.allDay && vh.julianDay <= currentJulianDay)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        adapter.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (id == -1) {
            // This item has no events
            return;
        }
        AgendaWindowAdapter.AgendaItem agendaItem = adapter.getAgendaItemByPosition(position);
        // Read before setSelectedView, so the check below can see whether that call changed the
        // selected instance.
        long currentSelectedPosition = adapter.getSelectedInstanceId();

        adapter.setSelectedView(view);
        if (agendaItem == null) {
            return;
        }

        // Clicking the already-selected row sends nothing when details are shown with the agenda;
        // otherwise every click sends an event.
        if (currentSelectedPosition != adapter.getSelectedInstanceId() || !showEventDetails) {
            long start = agendaItem.begin;
            long end = agendaItem.end;

            // Prefer the start time held by the clicked row, if it has one
            long selectedMillis = start;
            Object tag = view.getTag();
            if (tag instanceof AgendaBaseAdapter.ViewHolder) {
                final AgendaBaseAdapter.ViewHolder vh = (AgendaBaseAdapter.ViewHolder) tag;
                selectedMillis = vh.startTimeMillis;
            }
            // All-day bounds are converted from UTC to local midnight before they are sent and
            // before the anchor is set.
            if (agendaItem.allDay == true) {
                start = Utils.convertAllDayUtcToLocal(time, start, timezone);
                end = Utils.convertAllDayUtcToLocal(time, end, timezone);
            }
            time.set(start);
            CalendarController controller = CalendarController
                    .getInstance(context);
            // Sends the item id, the possibly converted range, the clicked row's start as the
            // selected time, and the title and location.
            controller.sendEvent(this, 2, agendaItem.id, start, end, 0, 0,
                    EventInfo.makeFlags(0, agendaItem.allDay), selectedMillis,
                    agendaItem.title, agendaItem.location);
        }
    }

    /**
     * With a null gotoTime, the anchor is set to the first visible item's time, or to now when no
     * item is found and getItemMillis returns 0.
     */
    public void goTo(Time gotoTime, long selectedEvenId,
            String performItemClick, boolean forceRefresh,
            boolean selectRefreshedEvent) {
        if (gotoTime == null) {
            gotoTime = this.time;
            long millis = getItemMillis(null);
            if (millis <= 0) {
                millis = System.currentTimeMillis();
            }
            gotoTime.set(millis);
        }
        this.time.set(gotoTime);
        // Copying and then switching keeps the instant and expresses it in the view's zone, so a
        // caller's Time in another zone is normalised.
        this.time.switchTimezone(timezone);
        this.time.normalize(true);

        adapter.refresh(time, selectedEvenId, performItemClick, forceRefresh,
                selectRefreshedEvent);
    }

    public void refresh(boolean forceRefresh) {
        adapter.refresh(this.time, -1, null, forceRefresh, false);
    }

    /**
     * Returns the first attached child whose local visible rectangle starts at or below its own
     * top, or null when none does.
     */
    public View getTopChild() {
        Rect visibleRect = new Rect();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            v.getLocalVisibleRect(visibleRect);
            if (visibleRect.top >= 0) {
                return v;
            }
        }
        return null;
    }

    public AgendaBaseAdapter.ViewHolder getSelectedViewHolder() {
        return adapter.getSelectedViewHolder();
    }

    /**
     * Keeps the clock time of the item's begin but moves it to the item's startDay. A 09:30 begin
     * with a later startDay gives 09:30 on that day. Returns 0 when no item is found.
     */
    public long getItemMillis(AgendaWindowAdapter.AgendaItem agendaItem) {
        if (agendaItem == null) {
            agendaItem = getFirstVisibleItem();
        }

        long millis = 0;
        if (agendaItem != null) {
            Time time = new Time(timezone);
            time.set(agendaItem.begin);
            int hour = time.hour;
            int minute = time.minute;
            int second = time.second;
            time.setJulianDay((int) agendaItem.startDay);
            time.hour = hour;
            time.minute = minute;
            time.second = second;
            millis = time.normalize(false);
        }
        return millis;
    }

    /**
     * With event details shown, a top row whose visible height is at most the header height is
     * skipped. For example, 30 px visible under a 40 px header moves to the next position.
     */
    public AgendaWindowAdapter.AgendaItem getFirstVisibleItem() {
        int top = getFirstVisiblePosition();
        if (showEventDetails) {
            View v = getTopChild();
            if (v != null) {
                Rect visibleRect = new Rect();
                v.getLocalVisibleRect(visibleRect);
                int height = visibleRect.bottom - visibleRect.top;
                if (height <= adapter.getHeaderHeight()) {
                    top++;
                }
            }
        }
        return adapter.getAgendaItemByPosition(top, false);
    }

    /**
     * Subtracts the day adapter's offset to turn a list position into that adapter's local
     * position. Returns 0 when no day adapter covers the position.
     */
    public long getItemIdAt(int position) {
        AgendaWindowAdapter.DayAdapterInfo dayAdapterInfo = adapter.getAdapterInfoByPosition(position);
        if (dayAdapterInfo == null) {
            return 0;
        }
        return dayAdapterInfo.dayAdapter.getItemIdAt(position - dayAdapterInfo.offset);
    }

    /**
     * An event counts as visible only if an attached row matches both its id and its begin millis.
     * That row's top must lie between the header height and the list height.
     */
    public boolean isEventVisible(Time time, long event_id) {
        if (event_id == -1 || time == null) {
            return false;
        }

        View firstView = getChildAt(0);
        if (firstView == null) {
            return false;
        }

        int firstPosition = getPositionForView(firstView);
        // toMillis(true) ignores the isDst field, so begin must match that instant exactly.
        long millis = time.toMillis(true);

        int childCount = getChildCount();
        int adapterCount = adapter.getCount();
        for (int i = 0; i < childCount; i++) {
            // Child index plus the first position gives the adapter position; rows past the
            // adapter's count end the scan.
            int position = i + firstPosition;
            if (position >= adapterCount) {
                break;
            }
            AgendaWindowAdapter.AgendaItem agendaItem = adapter.getAgendaItemByPosition(position);
            if (agendaItem == null
                    || agendaItem.id != event_id
                    || agendaItem.begin != millis) {
                continue;
            }

            View child = getChildAt(i);
            if (child.getTop() <= getHeight()
                    && child.getTop() >= adapter.getHeaderHeight()) {
                return true;
            }
        }
        return false;
    }

    public long getSelectedEventId() {
        return adapter.getSelectedInstanceId();
    }

    public void setSelectedEventId(long eventId) {
        adapter.setSelectedInstanceId(eventId);
    }

    public void scrollByOffset(int offset) {
        // Keeps the top row's pixel offset; a valid selected position is then moved again with a
        // top of 0.
        setSelectionOffset(offset);
        int pos = getSelectedItemPosition();
        if (pos != -1) {
            setSelectionFromTop(pos + offset, 0);
        }
    }

    private void setSelectionOffset(int offset) {
        View firstView = getTopChild();
        if (firstView != null) {
            Rect visibleRect = new Rect();
            firstView.getLocalVisibleRect(visibleRect);

            int position = getPositionForView(firstView);
            int top = visibleRect.top;
            // A top row clipped by 25 px gives top 25, and -25 places the target row clipped the
            // same way.
            setSelectionFromTop(position + offset, top > 0 ? -top : top);
        } else if (getSelectedItemPosition() >= 0) {
            setSelection(getSelectedItemPosition() + offset);
        }
    }

    public void onResume() {
        // Run directly so a zone change while paused takes effect before the updaters are armed.
        timezoneUpdater.run();
        Utils.setMidnightUpdater(handler, refreshRunnable, timezone);
        scheduleTimeTick();
        adapter.onResume();
    }

    public void onPause() {
        Utils.resetMidnightUpdater(handler, refreshRunnable);
        cancelTimeTick();
    }
}
