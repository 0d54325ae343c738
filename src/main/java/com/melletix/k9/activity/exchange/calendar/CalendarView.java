/*
 * A ListView for a scrolling month calendar that turns a fast vertical fling into a jump of whole
 * months. Touch events feed a VelocityTracker. When the finger lifts at a vertical speed above
 * minFlingVelocity, the list's own scroll is cancelled, and flingToMonth derives a month count
 * from the speed and smooth-scrolls to the target month's rows. The thresholds are static and are
 * scaled once by screen density.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;

import java.util.TimeZone;

public class CalendarView extends ListView {

    VelocityTracker velocityTracker;
    /**
     * Static and shared by all instances: the first init reads the density and scales the
     * thresholds below, and because density is then non-zero, later instances do not scale them
     * again.
     */
    private static float density = 0;
    private static int minFlingVelocity = 1500;
    private static int flingLimit = 2000;
    private static int pixelsPerMonth = 500;
    private static int scrollDuration = 1000;

    private long downTime;
    private final Rect visibleRect = new Rect();
    protected Time time;
    Context context;
    TimeZone timeZone;

    private void init(Context c) {
        timeZone = TimeZone.getDefault();
        context = c;
        velocityTracker = VelocityTracker.obtain();
        time = new Time(timeZone.getDisplayName());

        if (density == 0) {
            density = c.getResources().getDisplayMetrics().density;
            if (density != 1) {
                // Compound assignment truncates to int; at density 2 the values become 3000, 4000
                // and 1000 pixels, while scrollDuration, a time in milliseconds, stays unscaled.
                minFlingVelocity *= density;
                flingLimit *= density;
                pixelsPerMonth *= density;
            }
        }
    }

    /*
     * A runnable to prompt us to update the Time value.
     */
    private final Runnable timezoneUpdater = new Runnable() {
        @Override
        public void run() {
            // Resets the Time's zone to timeZone's display name when run, and does nothing until
            // init has set time and context.
            if (time != null && context != null) {
                time.timezone = timeZone.getDisplayName();
            }
        }
    };

    /**
     * Handles flinging the calendar quickly. Calendar moves months or sometimes
     * years at a time on fling.
     *
     * @see android.widget.ListView#onTouchEvent(android.view.MotionEvent)
     */

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleFlingEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleFlingEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    private boolean handleFlingEvent(MotionEvent ev) {
        boolean processed = false;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            // A new gesture starts with an empty tracker; the down time is kept for the synthetic
            // cancel event built in flingToMonth.
            velocityTracker.clear();
            downTime = SystemClock.uptimeMillis();
            return false;

        default:
            velocityTracker.addMovement(ev);
            return false;

        // ACTION_CANCEL, including the one flingToMonth sends itself, is not tracked and is passed
        // on to the ListView.
        case MotionEvent.ACTION_CANCEL:
            return false;

        case MotionEvent.ACTION_UP:
            velocityTracker.addMovement(ev);
            // Units of 1000 give the velocity in pixels per second, the same unit as
            // minFlingVelocity and flingLimit.
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getYVelocity();
            if (Math.abs(velocity) > minFlingVelocity) {
                flingToMonth(velocity);
                processed = true;
            }
            break;
        }

        return processed;

    }

    @SuppressWarnings("unused")
    public CalendarView(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("unused")
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("unused")
    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void flingToMonth(float velocity) {
        // Sends ACTION_CANCEL through onTouchEvent so the ListView drops its own touch scroll
        // before the programmatic scroll starts.
        onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, 0f, 0f, 0));
        // Below flingLimit, a negative velocity (finger moving up) gives 1, one month forward. A
        // positive velocity gives 0, which targets the start of the month holding the top row's
        // seventh day.
        int monthDelta;

        // if the fling is below the limit, just bump the month by indicated direction
        if (Math.abs(velocity) < flingLimit) {
            // just go one month
            monthDelta = velocity < 0 ? 1 : 0;
        } else {
            // as the velocity goes up, increase the number of months moved
            // per-fling since otherwise the distance moved is too small
            if (velocity < 0) {
                // Above the limit, each further pixelsPerMonth of speed adds a month. At density
                // 1, velocity -3000 gives 1 - (int)(-1000/500) = 3 months forward, and velocity
                // 3000 gives -(int)(1000/500) = -2.
                monthDelta = 1 - (int) ((flingLimit + velocity) / pixelsPerMonth);
            } else {
                monthDelta = -(int) ((velocity - flingLimit) / pixelsPerMonth);
            }
        }

        int first = getFirstVisibleJulianDay();
        // Moves time to the first day of the target month; normalize then carries a month past
        // December or before January into the year.
        time.setJulianDay(first);
        time.monthDay = 1;
        time.month += monthDelta;

        // Jump to near the end of the month so that we don't show too much of
        // the earlier month and we always make progress.
        int nextMonthDay = (monthDelta > 0) ? 6 : 0;
        int nextJulianDay = nextMonthDay + Time.getJulianDay(time.normalize(false), time.gmtoff);
        View topView = getChildAt(0);
        int height = topView.getHeight();
        topView.getLocalVisibleRect(visibleRect);
        int visibleHeight = visibleRect.bottom - visibleRect.top;
        // Counts the week rows between the target day and the top row's day, one fewer when not
        // moving forward; for example, a target 20 days after first gives 2 rows.
        int deltaY = ((nextJulianDay - first)/7) - ((monthDelta > 0) ? 0 : 1);       // month change
        // Converted to pixels. A positive count scrolls past the hidden part of the top row and
        // topOffset, then whole rows of the top row's height. Otherwise the scroll is the visible
        // part minus topOffset plus a negative number of rows. Every row is taken to be as tall as
        // the top row.
        if(deltaY>0){
            deltaY = -(height-visibleHeight + SimpleMonthCalendarFragment.topOffset) + (deltaY*height);
        }else{
            deltaY = (visibleHeight-SimpleMonthCalendarFragment.topOffset) + deltaY*height;
        }
        smoothScrollBy(deltaY, scrollDuration);
    }

    private int getFirstVisibleJulianDay() {
        SimpleMonthCalendarView v = (SimpleMonthCalendarView) getChildAt(0);
        // Returns -1 when the list has no children; otherwise it returns the top child's first
        // Julian day plus 6, the seventh day of that row.
        return v == null ? -1 : v.getFirstJulianDay() + 7 - 1;

    }
}
