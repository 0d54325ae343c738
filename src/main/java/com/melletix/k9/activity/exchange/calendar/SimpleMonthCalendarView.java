/*
 * setWeekParams stores the week's first Julian day, the focus month, today's Julian day and the
 * events that overlap the week, then calls invalidate to request a redraw. onDraw paints all seven
 * cells from that state alone, and getDayFromLocation turns a touch x into one of the same cells.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;

import com.melletix.k9.mail.exchange.calendar.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * One week row of the month view: seven day cells with the day's number and the titles of its
 * events, as many as fit. Days outside the focused month are shaded and today is marked.
 */
public class SimpleMonthCalendarView extends View {

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Time time = new Time();
    /**
     * Stays -1 until setWeekParams is first called; the month list reads it back through
     * getFirstJulianDay when it refreshes rows.
     */
    private int firstJulianDay = -1;
    private int focusMonth;
    private int todayJulianDay;
    private final ArrayList<Event> events = new ArrayList<Event>();

    public SimpleMonthCalendarView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(12 * density);
    }

    /** Shows the week starting on firstJulianDay with those of the events touching it. */
    public void setWeekParams(int firstJulianDay, int focusMonth, List<Event> allEvents) {
        this.firstJulianDay = firstJulianDay;
        this.focusMonth = focusMonth;
        long now = System.currentTimeMillis();
        time.set(now);
        // Today is worked out again on each bind, so the marker moves to the new day the next time
        // a row is rebound.
        todayJulianDay = Time.getJulianDay(now, time.gmtoff);
        events.clear();
        for (Event e : allEvents) {
            // Overlap test: an event is kept if it starts on or before the last day and ends on or
            // after the first; for week 100–106, an event from 98 to 101 is kept.
            if (e.startDay <= firstJulianDay + 6 && e.endDay >= firstJulianDay) {
                events.add(e);
            }
        }
        invalidate();
    }

    public int getFirstJulianDay() {
        return firstJulianDay;
    }

    /** The Julian day of the cell at x. */
    public int getDayFromLocation(float x) {
        // Math.max(1, ...) avoids dividing by a zero width; the clamp keeps x values beyond either
        // edge inside cells 0 to 6.
        int day = (int) (x * 7 / Math.max(1, getWidth()));
        return firstJulianDay + Math.max(0, Math.min(6, day));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // One text line is the text size plus 2 dp of spacing; y moves down by this for each
        // event.
        float line = textPaint.getTextSize() + 2 * density;
        for (int i = 0; i < 7; i++) {
            int day = firstJulianDay + i;
            // Integer division spreads any leftover pixels; with a width of 701, the cell edges
            // are 0, 100, 200 and so on, ending at 701.
            int left = i * width / 7;
            int right = (i + 1) * width / 7;
            time.setJulianDay(day);
            // Today's color comes first, then white for the focus month and grey for days outside
            // it.
            paint.setColor(day == todayJulianDay ? 0xFFEAF2FB : time.month == focusMonth ? 0xFFFFFFFF : 0xFFF0F0F0);
            canvas.drawRect(left, 0, right, height, paint);
            paint.setColor(0xFFDDDDDD);
            canvas.drawLine(left, 0, left, height, paint);
            canvas.drawLine(left, 0, right, 0, paint);

            textPaint.setColor(day == todayJulianDay ? 0xFF0099CC : time.month == focusMonth ? 0xFF212121 : 0xFF999999);
            textPaint.setTypeface(day == todayJulianDay ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            float y = line;
            canvas.drawText(Integer.toString(time.monthDay), left + 3 * density, y, textPaint);

            textPaint.setTypeface(Typeface.DEFAULT);
            int shown = 0;
            // The count is taken first so that the overflow marker can say how many events were
            // not drawn.
            int count = 0;
            for (Event e : events) {
                if (e.startDay <= day && e.endDay >= day) {
                    count++;
                }
            }
            for (Event e : events) {
                if (e.startDay > day || e.endDay < day) {
                    continue;
                }
                // The last line that fits says how many are left when not all do.
                if (y + 2 * line > height && shown < count - 1) {
                    textPaint.setColor(0xFF777777);
                    canvas.drawText("+" + (count - shown), left + 3 * density, y + line, textPaint);
                    break;
                }
                y += line;
                // An event color of 0 falls back to the default blue.
                paint.setColor(e.color != 0 ? e.color : 0xFF33B5E5);
                canvas.drawRect(left + 1, y - line + 3 * density, right - 1, y + 2 * density, paint);
                textPaint.setColor(0xFFFFFFFF);
                // A null title is drawn as empty; the title is cut with an ellipsis to the cell
                // width minus 4 dp.
                CharSequence title = TextUtils.ellipsize(e.title == null ? "" : e.title, textPaint,
                        right - left - 4 * density, TextUtils.TruncateAt.END);
                canvas.drawText(title, 0, title.length(), left + 2 * density, y, textPaint);
                shown++;
            }
        }
    }
}
