/*
 * Keeps one controller per Context and hands EventInfo records to the handlers whose event mask
 * shares a bit with the event type. The overloads that take raw values build an EventInfo first,
 * turning millis into Time objects through related and time, and all of them end in
 * sendEvent(EventInfo). It also holds an account, which stays null until setAccount is called.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.content.Context;
import android.text.format.Time;

import com.melletix.k9.Account;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Passes calendar events (create 1, view 2, edit 4, delete 8, 16, go to 32, events changed 128)
 * from the calendar views to the handlers set on it, in ascending key order. One controller per
 * context.
 */
public class CalendarController {

    /** Bit in EventInfo.extraLong marking an all-day event. */
    private static final long ALL_DAY_MASK = 0x100;

    public interface EventHandler {
        void handleEvent(EventInfo event);

        /** The event types (bits) this handler takes. */
        long getEventMask();
    }

    public static class EventInfo {
        public long eventType;
        public long id;
        public Time startTime;
        public Time endTime;
        public Time selectedTime;
        public int x;
        public int y;
        public long extraLong;
        public long exceptionStart = -1;
        public String organizer;
        public String eventTitle;
        public String eventLocation;
        public int numDays;
        public int viewType;

        /** The attendee response in the low bits, all day as bit 8. */
        public static long makeFlags(int attendeeResponse, boolean allDay) {
            // For example, makeFlags(2, true) gives 0x100 | 2 = 258, and isAllDay on that value is
            // true; with allDay false the result is just 2.
            return (allDay ? ALL_DAY_MASK : 0) | attendeeResponse;
        }

        public boolean isAllDay() {
            return (extraLong & ALL_DAY_MASK) != 0;
        }
    }

    /**
     * Keyed weakly by Context, so an entry can be dropped once its context is no longer strongly
     * reachable elsewhere.
     */
    private static final WeakHashMap<Context, CalendarController> instances =
            new WeakHashMap<Context, CalendarController>();

    /**
     * A TreeMap, so dispatch runs in ascending key order, with one handler per key.
     */
    private final Map<Integer, EventHandler> handlers = new TreeMap<Integer, EventHandler>();
    private Account account;

    /**
     * Synchronized so two threads asking for the same context get one controller.
     */
    public static synchronized CalendarController getInstance(Context context) {
        CalendarController controller = instances.get(context);
        if (controller == null) {
            controller = new CalendarController();
            instances.put(context, controller);
        }
        return controller;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /** Replaces the handler under this key. */
    public void setPrimaryHandler(int key, EventHandler handler) {
        handlers.put(key, handler);
    }

    public void sendEvent(EventInfo event) {
        // Dispatch iterates over a copy of the handlers, so a handler may add or replace handlers
        // while an event is delivered without breaking the loop; such changes apply from the next
        // event. A handler takes the event when its mask shares a bit with eventType: mask 6 takes
        // type 4 but not type 8.
        for (EventHandler handler : handlers.values().toArray(new EventHandler[0])) {
            if ((handler.getEventMask() & event.eventType) != 0) {
                handler.handleEvent(event);
            }
        }
    }

    public void sendEvent(Object sender, long eventType, long eventId, long startMillis, long endMillis,
                          int x, int y, long extraLong, long selectedMillis, String title, String location) {
        EventInfo info = related(eventType, eventId, startMillis, endMillis, x, y, selectedMillis);
        info.extraLong = extraLong;
        info.eventTitle = title;
        info.eventLocation = location;
        sendEvent(info);
    }

    public void sendEventRelatedEvent(Object sender, long eventType, long eventId, long startMillis,
                                      long endMillis, int x, int y, long selectedMillis,
                                      long exceptionStart, String organizer) {
        EventInfo info = related(eventType, eventId, startMillis, endMillis, x, y, selectedMillis);
        info.exceptionStart = exceptionStart;
        info.organizer = organizer;
        sendEvent(info);
    }

    /** Without an end the event ends at its start. */
    public void sendEvent(Object sender, long eventType, Time start, Time end, int numDays, long eventId,
                          int viewType) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.id = eventId;
        info.startTime = start;
        // Start and end then share one Time object, as do start and selectedTime.
        info.endTime = end != null ? end : start;
        info.selectedTime = start;
        info.numDays = numDays;
        info.viewType = viewType;
        sendEvent(info);
    }

    private static EventInfo related(long eventType, long eventId, long startMillis, long endMillis,
                                     int x, int y, long selectedMillis) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.id = eventId;
        info.startTime = time(startMillis);
        info.endTime = time(endMillis);
        // -1 means no selected time, and the start's Time object is reused.
        info.selectedTime = selectedMillis != -1 ? time(selectedMillis) : info.startTime;
        info.x = x;
        info.y = y;
        return info;
    }

    private static Time time(long millis) {
        // A new Time is in the device's default zone, so the millis are held as local wall time.
        Time time = new Time();
        time.set(millis);
        return time;
    }
}
