package com.melletix.k9.activity.exchange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.Time;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The agenda and month views show the events of the local calendar store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarViewsTest {

    private static final long DAY = 86400000L;
    private final long now = System.currentTimeMillis();

    private static void insert(Activity activity, long eventId, String title, long start) {
        Time time = new Time();
        time.set(start);
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("calendar_id", "uuid");
        values.put("event", title);
        values.put("start", start);
        values.put("end", start + 3600000L);
        values.put("start_day", Time.getJulianDay(start, time.gmtoff));
        values.put("end_day", Time.getJulianDay(start, time.gmtoff));
        values.put("start_time", time.hour * 60 + time.minute);
        values.put("end_time", time.hour * 60 + time.minute + 60);
        values.put("repeat", 0);
        values.put("all_day", 0);
        values.put("has_alarm", 0);
        activity.getContentResolver().insert(CalendarProvider.eventsUri, values);
    }

    /** Lets the event loader's thread answer and its result reach the main thread. */
    private static void awaitLoad(ListView list) throws InterruptedException {
        for (int i = 0; i < 50 && (list.getAdapter().getCount() == 0 || i < 5); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void agendaListsEachDayWithItsEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        insert(activity, 7, "Standup", now + 3600000L);
        insert(activity, 8, "Review", now + 3 * DAY);
        AgendaView view = new AgendaView(activity, null);
        Time time = new Time();
        time.set(now);

        view.onResume();
        view.goTo(time, -1, null, false, false);
        awaitLoad(view);

        AgendaWindowAdapter adapter = (AgendaWindowAdapter) view.getAdapter();
        // header, (day, event) twice, footer
        assertEquals(6, adapter.getCount());
        assertEquals("Standup", adapter.getAgendaItemByPosition(1).title);
        assertEquals("Review", adapter.getAgendaItemByPosition(4).title);
        assertEquals(-1, view.getItemIdAt(3));
        assertNotNull(adapter.getView(4, null, view));
    }

    @Test
    public void monthShowsTheMonthWithTodaysEvent() throws Exception {
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        insert(activity, 7, "Standup", now);
        SimpleMonthCalendarFragment fragment = new SimpleMonthCalendarFragment();
        fragment.time.set(now);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        awaitLoad(fragment.listView);

        Time time = new Time();
        time.set(now);
        assertEquals(time.format("%B %Y"), fragment.monthName.getText().toString());
        int today = Time.getJulianDay(now, time.gmtoff);
        SimpleMonthCalendarView week = null;
        for (int i = 0; i < fragment.listView.getChildCount(); i++) {
            SimpleMonthCalendarView row = (SimpleMonthCalendarView) fragment.listView.getChildAt(i);
            if (row.getFirstJulianDay() <= today && today < row.getFirstJulianDay() + 7) {
                week = row;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888);
        week.draw(new Canvas(bitmap));
        int x = (today - week.getFirstJulianDay()) * week.getWidth() / 7 + week.getWidth() / 14;
        boolean bar = false;
        for (int y = 0; y < week.getHeight(); y++) {
            bar |= bitmap.getPixel(x, y) == 0xFF33B5E5;
        }
        // The event's bar is drawn in today's cell.
        assertEquals(true, bar);
    }
}
