package pl.meldetro.securemail.widget;

import static org.junit.Assert.assertEquals;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The calendar widget lists the coming days' stored events of its account under their day. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetFactoryTest {

    /** Stores one-off events starting daysFromNow days from now, as a sync stores them, and loads the widget's list. */
    private static CalendarWidgetFactory widgetWith(long daysFromNow, String... subjects) throws Exception {
        Account account = Preferences.getPreferences(K9.app).newAccount("carol@example.com");
        account.setStoreUri("eas://carol:secret@127.0.0.1:8443");
        long start = System.currentTimeMillis() + daysFromNow * 86400000L;
        for (String subject : subjects) {
            Calendar calendar = new Calendar();
            calendar.setSubject(subject);
            calendar.setStartTime(new Date(start));
            calendar.setEndTime(new Date(start + 3600000L));
            calendar.setReminder(0);
            CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, false);
        }
        CalendarWidgetFactory factory = new CalendarWidgetFactory(K9.app, 1);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void listsTheComingEventsByDay() throws Exception {
        CalendarWidgetFactory factory = widgetWith(1, "Standup", "Review");

        // one day separator and its two events
        assertEquals(3, factory.getCount());
        factory.getViewAt(0);
        factory.getViewAt(2);
    }

    @Test
    public void listsAOneOffEventOnTheLastDayOfItsSevenDays() throws Exception {
        // the day separator and the event
        assertEquals(2, widgetWith(6, "Review").getCount());
    }
}
