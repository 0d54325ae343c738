/*
 * Draws one or more day columns as a time grid, with timed events as blocks in a vertically
 * scrolling hour area and all-day events in a strip above it. setSelected fixes the shown Julian
 * day range from a base date, and reloadEvents fills the event lists through the EventLoader; it
 * waits while the view is paused, and runPendingUpdate later runs the deferred load. recalculate
 * and computeEventRelations derive the scroll bounds, the selected event and the side-by-side
 * columns that onDraw uses. Touches pass through a GestureDetector, and the do* methods turn them
 * into selection, vertical scrolling or switchViews. switchViews prepares the other view of the
 * ViewSwitcher for the neighbouring range, animates to it and cleans up this view.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EdgeEffect;
import android.widget.OverScroller;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.melletix.k9.mail.exchange.calendar.CalendarController;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.EventLoader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;
import pl.meldetro.securemail.R;

/**
 * One or more days (numDays columns) with their events drawn as blocks by time: an all-day strip
 * on top and an hour grid below that scrolls vertically. A horizontal fling moves by numDays.
 */
public class DayCalendarView extends View implements View.OnCreateContextMenuListener {

    static final boolean DEBUG = false;
    static final String TAG = "DayCalendarView";
    /**
     * Static, so toggling it on one view changes the all-day strip height of every instance,
     * including the other view in the switcher.
     */
    static boolean showAllAllDayEvents = false;
    static boolean useExpandIcon = true;

    /**
     * Sizes in density-independent units, multiplied by density where used: the left gutter for
     * hour labels, the height of one all-day row, and the rows shown while the strip is collapsed.
     */
    private static final int HOURS_LEFT = 48;
    private static final int ALL_DAY_ROW = 28;
    private static final int MAX_ALL_DAY_ROWS = 2;

    final Context context;
    final CalendarController controller;
    final ViewSwitcher viewSwitcher;
    private final EventLoader eventLoader;
    final int numDays;
    final Handler handler = new Handler();
    final OverScroller scroller;
    final EdgeEffect topEdgeEffect;
    final EdgeEffect bottomEdgeEffect;
    private final GestureDetector gestureDetector;
    private final DayCalendarView$ContinueScroll continueScroll;
    final DayCalendarView$UpdateCurrentTime updateCurrentTime;
    private final DayCalendarView$TodayAnimatorListener todayAnimatorListener;
    private final Runnable updateTimezone;
    private final Runnable setClick;
    private final Runnable sendClick;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect rect = new Rect();
    private final float density;
    /**
     * 56 dp per hour; at density 2.0 that is 112 px, so a whole day is 24 * 112 = 2688 px tall.
     */
    private final int hourHeight;

    Time baseDate;
    Time currentTime;
    int todayJulianDay;
    int firstJulianDay;
    int lastJulianDay;
    /**
     * -1 marks that nothing is cached; clearCachedEvents sets it back to -1.
     */
    int loadedFirstJulianDay = -1;
    int selectionDay;
    int selectionHour;
    /**
     * Value 2 makes onDraw paint the selected hour and makes drawEvent paint selectedEvent in the
     * pressed colour.
     */
    int touchMode;
    int firstHour;

    ArrayList<Event> events = new ArrayList<Event>();
    ArrayList<Event> allDayEvents = new ArrayList<Event>();
    /**
     * Text layouts cached by the same index as events and allDayEvents, and rebuilt in drawEvent
     * when missing or when the width changes.
     */
    StaticLayout[] layouts = new StaticLayout[0];
    StaticLayout[] allDayLayouts = new StaticLayout[0];
    /** For each timed event in events: its column among the events it overlaps, and their count. */
    private int[] columns = new int[0];
    private int[] columnCounts = new int[0];
    /**
     * Filled by the EventLoader in the background and copied into a sorted set in the load
     * callback.
     */
    private final ArrayList<Event> loadedEvents = new ArrayList<Event>();

    Event selectedEvent;
    Event clickedEvent;
    Event savedClickedEvent;
    int clickedYLocation;
    boolean computeSelectedEvents;
    /**
     * When set, the next onDraw runs recalculate before painting.
     */
    boolean remeasure = true;
    /**
     * Starts paused, so reloadEvents only sets pendingUpdate until handleOnResume, switchViews or
     * restartCurrentTimeUpdates clears this flag.
     */
    boolean paused = true;
    private boolean pendingUpdate;

    /**
     * Horizontal drag offset from doScroll; it is only read on touch up to decide on a view
     * switch.
     */
    int viewStartX;
    /**
     * Vertical scroll in pixels from the top of hour 0, kept between 0 and maxViewStartY.
     */
    int viewStartY;
    int maxViewStartY;
    int scrollStartY;
    boolean scrolling;
    boolean callEdgeEffectOnAbsorb;
    float lastVelocity;
    float animationDistance;
    boolean touchStartedInAllDayArea;

    /**
     * While nonzero, it overrides the computed all-day strip height during the expand/collapse
     * animation.
     */
    int animateDayHeight;
    boolean cancellingAnimations;
    boolean animateToday;
    int animateTodayAlpha;
    private int eventsAlpha = 255;
    ObjectAnimator todayAnimator;
    ObjectAnimator eventsCrossFadeAnimator;
    private ObjectAnimator allDayAnimator;
    PopupWindow popup;

    public DayCalendarView(Context context, CalendarController controller, ViewSwitcher viewSwitcher,
            EventLoader eventLoader, int numDays) {
        super(context);
        this.context = context;
        this.controller = controller;
        this.viewSwitcher = viewSwitcher;
        this.eventLoader = eventLoader;
        // Clamped to at least 1 because dayWidth divides by numDays.
        this.numDays = numDays < 1 ? 1 : numDays;
        density = context.getResources().getDisplayMetrics().density;
        hourHeight = (int) (56 * density);
        textPaint.setTextSize(12 * density);
        scroller = new OverScroller(context);
        topEdgeEffect = new EdgeEffect(context);
        bottomEdgeEffect = new EdgeEffect(context);
        gestureDetector = new GestureDetector(context, new DayCalendarView$CalendarGestureListener(this));
        continueScroll = new DayCalendarView$ContinueScroll(this);
        updateCurrentTime = new DayCalendarView$UpdateCurrentTime(this);
        todayAnimatorListener = new DayCalendarView$TodayAnimatorListener(this);
        updateTimezone = new DayCalendarView$1(this);
        setClick = new DayCalendarView$2(this);
        sendClick = new DayCalendarView$3(this);
        baseDate = new Time();
        baseDate.set(System.currentTimeMillis());
        currentTime = new Time();
        currentTime.set(System.currentTimeMillis());
        // Today's Julian day is computed once here and used for the highlighted column.
        todayJulianDay = Time.getJulianDay(currentTime.toMillis(false), currentTime.gmtoff);
        setOnCreateContextMenuListener(this);
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
    }

    /** The top of the hour grid: the all-day strip is above it. */
    private int allDayHeight() {
        if (allDayEvents.isEmpty())
            return 0;
        // The animated value is only used while nonzero, so at 0 the computed height applies.
        if (animateDayHeight != 0)
            return animateDayHeight;
        int rows = maxAllDayRows();
        // Example: density 2.0 and 4 overlapping all-day events: collapsed gives 56 * 2 = 112 px,
        // expanded gives 56 * 4 = 224 px.
        return (int) (ALL_DAY_ROW * density) * (showAllAllDayEvents ? rows : Math.min(rows, MAX_ALL_DAY_ROWS));
    }

    /**
     * For each shown day, counts the all-day events that cover it and returns the largest count,
     * which is the number of strip rows needed.
     */
    private int maxAllDayRows() {
        int rows = 0;
        for (int day = firstJulianDay; day <= lastJulianDay; day++) {
            int count = 0;
            for (Event e : allDayEvents)
                if (e.startDay <= day && e.endDay >= day)
                    count++;
            rows = Math.max(rows, count);
        }
        return rows;
    }

    private int dayWidth() {
        // Example: width 1080 px, density 2.0, 7 days: (1080 - 96) / 7 = 140 px; integer division
        // leaves the 4 px remainder at the right edge unused.
        return (getWidth() - (int) (HOURS_LEFT * density)) / numDays;
    }

    public void setSelected(Time time, boolean ignoreTime, boolean animateToday) {
        baseDate.set(time);
        selectionHour = baseDate.hour;
        selectionDay = Time.getJulianDay(baseDate.toMillis(false), baseDate.gmtoff);
        firstJulianDay = selectionDay;
        if (numDays == 7) {
            // Calendar.SUNDAY is 1 while Time.weekDay counts Sunday as 0, so this converts the
            // locale's week start to Time's numbering. Example: a week starting Monday gives
            // firstDay 1, and a Wednesday base date (weekDay 3) moves back (3 - 1 + 7) % 7 = 2
            // days to Monday.
            int firstDay = Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY;
            firstJulianDay -= (baseDate.weekDay - firstDay + 7) % 7;
        }
        lastJulianDay = firstJulianDay + numDays - 1;
        if (!ignoreTime)
            setFirstVisibleHour(Math.max(0, selectionHour - 1));
        // The today highlight only animates when today falls in the new range.
        if (animateToday && todayJulianDay >= firstJulianDay && todayJulianDay <= lastJulianDay) {
            if (todayAnimator != null) {
                // Listeners are removed before cancel so the old animator's cancel does not reach
                // the shared listener that is reattached to the new one.
                todayAnimator.removeAllListeners();
                todayAnimator.cancel();
            }
            this.animateToday = true;
            // The property name matches setAnimateTodayAlpha, which the animator calls with values
            // from 0 to 255 over 150 ms.
            todayAnimator = ObjectAnimator.ofInt(this, "animateTodayAlpha", new int[] { 0, 255 });
            todayAnimatorListener.setAnimator(todayAnimator);
            todayAnimatorListener.setRestartPending(true);
            todayAnimator.addListener(todayAnimatorListener);
            todayAnimator.setDuration(150L);
            todayAnimator.start();
        }
        // Makes recalculate choose a new selectedEvent for the new day and hour.
        computeSelectedEvents = true;
        recalculate();
        invalidate();
    }

    /** -1 when the time is before the shown days, 1 after them, 0 on them. */
    public int compareToVisibleTimeRange(Time time) {
        int day = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        if (day < firstJulianDay)
            return -1;
        return day > lastJulianDay ? 1 : 0;
    }

    Time getSelectedTime() {
        // Copies baseDate, then puts in the selected day and hour; normalize(true) ignores the DST
        // flag while fixing the fields.
        Time time = new Time(baseDate);
        time.setJulianDay(selectionDay);
        time.hour = selectionHour;
        time.normalize(true);
        return time;
    }

    long getSelectedTimeInMillis() {
        return getSelectedTime().toMillis(true);
    }

    public int getFirstVisibleHour() {
        return firstHour;
    }

    public void setFirstVisibleHour(int hour) {
        firstHour = hour;
        // Not clamped here; recalculate later limits it to maxViewStartY.
        viewStartY = hour * hourHeight;
        remeasure = true;
    }

    void updateFirstHour() {
        // Rounds down: viewStartY 150 with 112 px hours gives hour 1.
        firstHour = viewStartY / hourHeight;
    }

    public void updateTitle() {
        View parent = (View) viewSwitcher.getParent();
        // The month title is looked up in the switcher's parent; nothing is shown if the view is
        // not attached there.
        TextView title = parent == null ? null : (TextView) parent.findViewById(R.id.month_name);
        if (title != null)
            new DayCalendarView$GotoBroadcaster(this, baseDate, null).showMonthName(title, baseDate);
    }

    public void handleOnResume() {
        paused = false;
        handler.post(updateTimezone);
        handler.post(new DayCalendarView$5(this));
    }

    public void restartCurrentTimeUpdates() {
        paused = false;
        // Removing it first leaves at most one pending copy of the time update on the handler.
        handler.removeCallbacks(updateCurrentTime);
        handler.post(updateCurrentTime);
    }

    public void cleanup() {
        paused = true;
        handler.removeCallbacks(updateCurrentTime);
        handler.removeCallbacks(continueScroll);
        cleanupEventClick();
        new DayCalendarView$DismissPopup(this).run();
    }

    public void stopEventsAnimation() {
        if (eventsCrossFadeAnimator != null)
            eventsCrossFadeAnimator.cancel();
        eventsAlpha = 255;
    }

    public void clearCachedEvents() {
        loadedFirstJulianDay = -1;
    }

    public void reloadEvents() {
        if (paused) {
            pendingUpdate = true;
            return;
        }
        // TreeSet keeps the events in Event's own ordering and drops entries that compare equal.
        final TreeSet<Event> newEvents = new TreeSet<Event>();
        // The loader fills loadedEvents for numDays days starting at firstJulianDay, then runs
        // this callback, which copies them into the sorted set and passes it on.
        eventLoader.loadEventsInBackground(numDays, loadedEvents, firstJulianDay, new Runnable() {
            @Override
            public void run() {
                newEvents.addAll(loadedEvents);
                new DayCalendarView$6(DayCalendarView.this, newEvents).run();
            }
        }, null);
    }

    void runPendingUpdate() {
        if (pendingUpdate) {
            pendingUpdate = false;
            reloadEvents();
        }
    }

    /** Places each timed event in a column among the events it overlaps on its day. */
    void computeEventRelations() {
        // Greedy column assignment in list order: each timed event takes the lowest column not
        // used by any earlier event it overlaps. Example: A 9–11, B 10–12, C 11–12 gives A column
        // 0, B column 1 and C column 0, since C starts exactly when A ends. All three then get a
        // count of 2. All-day events keep column 0 and count 1.
        int size = events.size();
        columns = new int[size];
        columnCounts = new int[size];
        for (int i = 0; i < size; i++) {
            Event e = events.get(i);
            if (e.drawAsAllday())
                continue;
            // Size + 1 slots, because at most i earlier events exist, so column i is always free.
            boolean[] used = new boolean[size + 1];
            for (int j = 0; j < i; j++)
                if (overlaps(events.get(j), e))
                    used[columns[j]] = true;
            int column = 0;
            while (used[column])
                column++;
            columns[i] = column;
        }
        for (int i = 0; i < size; i++) {
            // The count is the widest column among this event and everything it overlaps, which
            // sets the block width in onDraw.
            int count = columns[i] + 1;
            for (int j = 0; j < size; j++)
                if (j != i && overlaps(events.get(j), events.get(i)))
                    count = Math.max(count, columns[j] + 1);
            columnCounts[i] = count;
        }
    }

    private static boolean overlaps(Event a, Event b) {
        // Half-open intervals: an event ending when the other starts does not overlap it.
        return !a.drawAsAllday() && !b.drawAsAllday() && a.startMillis < b.endMillis
                && b.startMillis < a.endMillis;
    }

    /** Recomputes the scroll bounds and, when asked, the selected event. */
    void recalculate() {
        int gridHeight = getHeight() - allDayHeight();
        // Example: 2688 px of hours, view 1500 px tall and a 112 px strip: grid 1388 px, so at
        // most 1300 px of scroll.
        maxViewStartY = Math.max(0, 24 * hourHeight - gridHeight);
        if (viewStartY > maxViewStartY)
            viewStartY = maxViewStartY;
        if (computeSelectedEvents) {
            selectedEvent = null;
            for (Event e : events)
                if (e.startDay <= selectionDay && e.endDay >= selectionDay && !e.drawAsAllday()
                        && e.startTime / 60 <= selectionHour && (e.endTime + 59) / 60 > selectionHour) {
                    selectedEvent = e;
                    break;
                }
            computeSelectedEvents = false;
        }
        remeasure = false;
    }

    /**
     * Called by the cross-fade animator; the value is applied to every event block in drawEvent.
     */
    public void setEventsAlpha(int alpha) {
        eventsAlpha = alpha;
        invalidate();
    }

    public void setAnimateTodayAlpha(int alpha) {
        animateTodayAlpha = alpha;
        invalidate();
    }

    /**
     * The property setter for the all-day animator; remeasure is set because the grid height and
     * scroll bound change with it.
     */
    public void setAnimateDayHeight(int height) {
        animateDayHeight = height;
        remeasure = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        remeasure = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (remeasure)
            recalculate();
        int left = (int) (HOURS_LEFT * density);
        int dayWidth = dayWidth();
        int allDay = allDayHeight();
        // The y of midnight: below the strip and shifted up by the scroll offset, so it can be
        // negative.
        int top = allDay - viewStartY;
        canvas.drawColor(0xFFFFFFFF);
        // Today's column
        if (todayJulianDay >= firstJulianDay && todayJulianDay <= lastJulianDay) {
            int x = left + (todayJulianDay - firstJulianDay) * dayWidth;
            paint.setColor(0xFFEAF2FB);
            canvas.drawRect(x, 0, x + dayWidth, getHeight(), paint);
            if (animateToday) {
                // The animated alpha goes into the top byte of the colour, so the tint fades in as
                // the alpha rises to 255.
                paint.setColor(0x00FFC000 | (animateTodayAlpha << 24));
                canvas.drawRect(x, 0, x + dayWidth, getHeight(), paint);
            }
        }
        canvas.save();
        // Keeps the scrolled grid and its events from painting over the all-day strip.
        canvas.clipRect(0, allDay, getWidth(), getHeight());
        paint.setColor(0xFFDDDDDD);
        textPaint.setColor(0xFF777777);
        for (int hour = 0; hour <= 24; hour++) {
            int y = top + hour * hourHeight;
            canvas.drawLine(0, y, getWidth(), y, paint);
            if (hour < 24)
                canvas.drawText(String.format("%02d:00", hour), 4 * density, y + textPaint.getTextSize(), textPaint);
        }
        for (int d = 1; d < numDays; d++)
            canvas.drawLine(left + d * dayWidth, 0, left + d * dayWidth, getHeight(), paint);
        // The selected hour
        if (touchMode == 2 && selectionDay >= firstJulianDay && selectionDay <= lastJulianDay) {
            int x = left + (selectionDay - firstJulianDay) * dayWidth;
            int y = top + selectionHour * hourHeight;
            paint.setColor(0x4033B5E5);
            canvas.drawRect(x, y, x + dayWidth, y + hourHeight, paint);
        }
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            if (e.drawAsAllday())
                continue;
            // A multi-day event is drawn once per visible day: from its start time on the first
            // day, full height on middle days, and up to its end time on the last day.
            for (int day = Math.max(e.startDay, firstJulianDay); day <= Math.min(e.endDay, lastJulianDay); day++) {
                int startMinute = day == e.startDay ? e.startTime : 0;
                int endMinute = day == e.endDay ? e.endTime : 24 * 60;
                // Example: a 140 px column with 2 overlapping events gives 70 px blocks, and
                // column 1 starts 70 px in.
                int width = dayWidth / Math.max(1, columnCounts[i]);
                rect.left = left + (day - firstJulianDay) * dayWidth + columns[i] * width + 1;
                rect.right = rect.left + width - 2;
                // Minutes become pixels as minute * hourHeight / 60; 570 * 112 / 60 gives 1064 px
                // below midnight. Blocks are at least a quarter hour tall.
                rect.top = top + startMinute * hourHeight / 60 + 1;
                rect.bottom = Math.max(rect.top + hourHeight / 4, top + endMinute * hourHeight / 60 - 1);
                // Grows the cache when events has grown; the new slots are null, so drawEvent
                // builds them. One layout is shared by all days of a multi-day event.
                if (layouts.length <= i)
                    layouts = java.util.Arrays.copyOf(layouts, events.size());
                layouts[i] = drawEvent(canvas, e, rect, layouts[i]);
            }
        }
        canvas.restore();
        // The all-day strip
        int row = (int) (ALL_DAY_ROW * density);
        for (int day = firstJulianDay; day <= lastJulianDay; day++) {
            int n = 0;
            for (int i = 0; i < allDayEvents.size(); i++) {
                Event e = allDayEvents.get(i);
                if (e.startDay > day || e.endDay < day)
                    continue;
                // Stops once the next row would not fit, so a collapsed or animating strip shows
                // only the rows that fit.
                if ((n + 1) * row > allDay)
                    break;
                rect.left = left + (day - firstJulianDay) * dayWidth + 1;
                rect.right = rect.left + dayWidth - 2;
                rect.top = n * row + 1;
                rect.bottom = rect.top + row - 2;
                if (allDayLayouts.length <= i)
                    allDayLayouts = java.util.Arrays.copyOf(allDayLayouts, allDayEvents.size());
                allDayLayouts[i] = drawEvent(canvas, e, rect, allDayLayouts[i]);
                n++;
            }
        }
        // The bottom glow is flipped 180 degrees so it draws at the bottom edge; invalidate keeps
        // frames coming while either glow runs.
        if (!topEdgeEffect.isFinished() | !bottomEdgeEffect.isFinished()) {
            topEdgeEffect.draw(canvas);
            canvas.save();
            canvas.translate(-getWidth(), getHeight());
            canvas.rotate(180, getWidth(), 0);
            bottomEdgeEffect.draw(canvas);
            canvas.restore();
            invalidate();
        }
    }

    private StaticLayout drawEvent(Canvas canvas, Event e, Rect r, StaticLayout layout) {
        // Colour 0 means no event colour, so a default colour is used.
        int color = e.color != 0 ? e.color : 0xFF33B5E5;
        boolean pressed = e == clickedEvent || e == selectedEvent && touchMode == 2;
        paint.setColor(pressed ? 0xFF0099CC : color);
        // Set after setColor, which replaces the alpha, and reset to 255 afterwards so the shared
        // paint is left opaque for other drawing.
        paint.setAlpha(eventsAlpha);
        canvas.drawRect(r, paint);
        paint.setAlpha(255);
        int width = Math.max(1, r.width() - 4);
        // Builds the title, plus the location on a second line when present, only when there is no
        // layout or the width has changed.
        if (layout == null || layout.getWidth() != width) {
            CharSequence text = e.title == null ? "" : e.title;
            if (e.location != null && e.location.length() > 0)
                text = text + "\n" + e.location;
            textPaint.setColor(0xFFFFFFFF);
            layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        }
        canvas.save();
        // The text is inset 2 px and clipped to the block, so long titles are cut off rather than
        // overflowing.
        canvas.clipRect(r);
        canvas.translate(r.left + 2, r.top + 2);
        textPaint.setColor(0xFFFFFFFF);
        layout.draw(canvas);
        canvas.restore();
        return layout;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Ends the scroll state unless a fling is still running in the scroller.
            if (!scroller.computeScrollOffset() || !scrolling)
                onScrollFinished();
            if (viewStartX != 0) {
                int dx = viewStartX;
                viewStartX = 0;
                // GestureDetector's distanceX is positive when the finger moves left, so dx > 0
                // means forward. At width 1080 the drag must pass 360 px; otherwise the view snaps
                // back.
                if (Math.abs(dx) > getWidth() / 3)
                    switchViews(dx > 0);
                else
                    invalidate();
            }
        }
        return handled || super.onTouchEvent(event);
    }

    /** The event drawn at (x, y), or null. */
    private Event eventAt(float x, float y) {
        int day = dayAt(x);
        if (y < allDayHeight()) {
            // Row index from y; n counts down through the all-day events covering that day in list
            // order, so row n returns the (n+1)th such event.
            int n = (int) (y / (ALL_DAY_ROW * density));
            for (Event e : allDayEvents)
                if (e.startDay <= day && e.endDay >= day && n-- == 0)
                    return e;
            return null;
        }
        // Converts y to a minute of the day: the strip height is subtracted and the scroll offset
        // added.
        int minute = (int) ((y - allDayHeight() + viewStartY) * 60 / hourHeight);
        for (Event e : events) {
            if (e.drawAsAllday() || e.startDay > day || e.endDay < day)
                continue;
            int start = day == e.startDay ? e.startTime : 0;
            int end = day == e.endDay ? e.endTime : 24 * 60;
            // Short events stay hittable for at least 15 minutes, matching the quarter-hour
            // minimum height in onDraw.
            if (start <= minute && minute < Math.max(end, start + 15))
                return e;
        }
        return null;
    }

    private int dayAt(float x) {
        int column = (int) ((x - HOURS_LEFT * density) / Math.max(1, dayWidth()));
        // Clamped, so touches in the hour gutter or past the last column map to the first or last
        // shown day.
        return firstJulianDay + Math.max(0, Math.min(numDays - 1, column));
    }

    void doDown(MotionEvent event) {
        scrolling = false;
        // Touching stops any running fling at once.
        scroller.forceFinished(true);
        touchStartedInAllDayArea = event.getY() < allDayHeight();
        scrollStartY = viewStartY;
        // A pressed event is remembered now; setClick runs only if no tap or long press removes it
        // within 100 ms.
        savedClickedEvent = eventAt(event.getX(), event.getY());
        if (savedClickedEvent != null)
            handler.postDelayed(setClick, 100L);
    }

    void doSingleTapUp(MotionEvent event) {
        handler.removeCallbacks(setClick);
        float y = event.getY();
        Event event1 = eventAt(event.getX(), y);
        // A tap on empty strip space expands or collapses the strip, but only when more rows exist
        // than the collapsed limit.
        if (touchStartedInAllDayArea && event1 == null && maxAllDayRows() > MAX_ALL_DAY_ROWS) {
            toggleAllDayEvents();
            return;
        }
        selectionDay = dayAt(event.getX());
        if (y >= allDayHeight())
            selectionHour = Math.min(23, (int) ((y - allDayHeight() + viewStartY) / hourHeight));
        touchMode = 2;
        selectedEvent = event1;
        if (event1 != null) {
            clickedEvent = event1;
            clickedYLocation = (int) y;
            savedClickedEvent = null;
            // sendClick runs 50 ms later; cleanupEventClick removes it if the view is cleaned up
            // first.
            handler.postDelayed(sendClick, 50L);
        }
        invalidate();
    }

    private void toggleAllDayEvents() {
        // The start and end heights are read on each side of the flag flip, and the animator moves
        // animateDayHeight between them over 200 ms.
        int from = allDayHeight();
        showAllAllDayEvents = !showAllAllDayEvents;
        int to = allDayHeight();
        if (allDayAnimator != null) {
            // True only while cancel runs on the previous animator.
            cancellingAnimations = true;
            allDayAnimator.cancel();
            cancellingAnimations = false;
        }
        allDayAnimator = ObjectAnimator.ofInt(this, "animateDayHeight", new int[] { from, to });
        allDayAnimator.setDuration(200L);
        allDayAnimator.addListener(new DayCalendarView$7(this));
        allDayAnimator.start();
    }

    void doLongPress(MotionEvent event) {
        // Clears any pending click so a long press does not also act as a tap.
        cleanupEventClick();
        selectionDay = dayAt(event.getX());
        if (event.getY() >= allDayHeight())
            selectionHour = Math.min(23, (int) ((event.getY() - allDayHeight() + viewStartY) / hourHeight));
        selectedEvent = eventAt(event.getX(), event.getY());
        touchMode = 2;
        invalidate();
        performLongClick();
    }

    void doScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY) {
        scrolling = true;
        // The dominant axis is judged over the whole gesture from its start, not per step, so a
        // mostly vertical drag never builds a horizontal offset.
        if (Math.abs(endEvent.getX() - startEvent.getX()) > Math.abs(endEvent.getY() - startEvent.getY())) {
            viewStartX += (int) distanceX;
        } else {
            // distanceY is positive when the finger moves up, which scrolls later hours into view;
            // the result is clamped to the scroll bounds.
            viewStartY = Math.max(0, Math.min(maxViewStartY, viewStartY + (int) distanceY));
            updateFirstHour();
        }
        invalidate();
    }

    void doFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
        cancelAnimation();
        // A mostly horizontal fling switches at once; a negative velocityX (finger moving left)
        // goes forward.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            viewStartX = 0;
            switchViews(velocityX < 0);
            return;
        }
        scrolling = true;
        scrollStartY = viewStartY;
        lastVelocity = velocityY;
        callEdgeEffectOnAbsorb = true;
        // Velocity is negated because the offset grows as the finger moves up; the scroller may
        // overscroll by 20 dp beyond either bound, and continueScroll then steps the fling.
        scroller.fling(0, viewStartY, 0, (int) -velocityY, 0, 0, 0, maxViewStartY, 0, (int) (20 * density));
        handler.post(continueScroll);
    }

    /** Shows the next (forward) or previous numDays in the other view of the switcher. */
    private void switchViews(boolean forward) {
        // Moves the base date by numDays; normalize carries over month ends, so a week view on Jan
        // 29 goes forward to Feb 5.
        Time start = new Time(baseDate);
        start.monthDay += forward ? numDays : -numDays;
        start.normalize(true);
        DayCalendarView next = (DayCalendarView) viewSwitcher.getNextView();
        // The next view keeps this view's first hour; setSelected is then told to ignore the time
        // so it does not change that hour.
        next.setFirstVisibleHour(firstHour);
        next.setSelected(start, true, false);
        // Unpaused first so reloadEvents loads now instead of deferring.
        next.paused = false;
        next.reloadEvents();
        float width = getWidth();
        animationDistance = width;
        // The next view slides in from one width away while this one slides out the other way,
        // both over 300 ms.
        TranslateAnimation in = new TranslateAnimation(Animation.ABSOLUTE, forward ? width : -width,
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        TranslateAnimation out = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, forward ? -width : width, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        DayCalendarView$ScrollInterpolator interpolator = new DayCalendarView$ScrollInterpolator(this);
        in.setInterpolator(interpolator);
        out.setInterpolator(interpolator);
        in.setDuration(300L);
        out.setDuration(300L);
        in.setAnimationListener(new DayCalendarView$GotoBroadcaster(this, start, start));
        viewSwitcher.setInAnimation(in);
        viewSwitcher.setOutAnimation(out);
        viewSwitcher.showNext();
        next.requestFocus();
        next.updateTitle();
        next.restartCurrentTimeUpdates();
        // Runs after showNext so this hidden view stops its time updates, scroll runnable, pending
        // clicks and popup.
        cleanup();
        // Tells the fragment the shown time, which the next view already shows.
        controller.sendEvent(this, 32L, start, start, numDays, -1L, 0);
    }

    void cancelAnimation() {
        Animation in = viewSwitcher.getInAnimation();
        // Scaling the remaining duration to 0 makes a running switch animation end at once.
        if (in != null)
            in.scaleCurrentDuration(0.0F);
        Animation out = viewSwitcher.getOutAnimation();
        if (out != null)
            out.scaleCurrentDuration(0.0F);
    }

    void cleanupEventClick() {
        handler.removeCallbacks(setClick);
        handler.removeCallbacks(sendClick);
        clickedEvent = null;
        savedClickedEvent = null;
    }

    void onScrollFinished() {
        scrolling = false;
        updateFirstHour();
        topEdgeEffect.onRelease();
        bottomEdgeEffect.onRelease();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Event actions are only offered when a selectedEvent exists; the last item switches to
        // the week view from a single day and to the day view otherwise.
        MenuItem.OnMenuItemClickListener handler = new DayCalendarView$ContextMenuHandler(this);
        if (selectedEvent != null) {
            menu.add(0, 5, 0, R.string.calendar_menu_show_event).setOnMenuItemClickListener(handler);
            menu.add(0, 7, 0, R.string.calendar_menu_edit_event).setOnMenuItemClickListener(handler);
            menu.add(0, 8, 0, R.string.calendar_menu_delete_event).setOnMenuItemClickListener(handler);
        }
        menu.add(0, 6, 0, R.string.calendar_menu_new_event).setOnMenuItemClickListener(handler);
        if (numDays != 1)
            menu.add(0, 2, 0, R.string.calendar_menu_day_view).setOnMenuItemClickListener(handler);
        else
            menu.add(0, 3, 0, R.string.calendar_menu_week_view).setOnMenuItemClickListener(handler);
    }
}
