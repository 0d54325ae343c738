package com.melletix.k9.mail.exchange.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads the calendar views' events from CalendarProvider on a background thread, which runs
 * between startBackgroundThread and stopBackgroundThread. Only the latest request is answered;
 * older pending ones get their cancel callback.
 */
public class EventLoader {

    private final ContentResolver resolver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private volatile long latestRequest;
    private Thread thread;

    public EventLoader(Context context) {
        resolver = context.getContentResolver();
    }

    public void startBackgroundThread() {
        thread = new Thread("EventLoader") {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        queue.take().run();
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        };
        thread.start();
    }

    public void stopBackgroundThread() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Fills events with the instances touching the numDays days from startDay (Julian days), each
     * occurrence of a series among them, in order, then runs successCallback on the main thread.
     */
    public void loadEventsInBackground(final int numDays, final ArrayList<Event> events, final int startDay,
                                       final Runnable successCallback, final Runnable cancelCallback) {
        final long request = ++latestRequest;
        queue.add(new Runnable() {
            @Override
            public void run() {
                if (request != latestRequest) {
                    if (cancelCallback != null) {
                        handler.post(cancelCallback);
                    }
                    return;
                }
                TreeSet<Event> loaded = new TreeSet<Event>();
                int endDay = startDay + numDays - 1;
                // a series is one row at its start: it is read whatever its start day, then expanded
                Event.buildEventsFromCursor(loaded, resolver.query(CalendarProvider.eventsUri,
                        CalendarProvider.eventColumns, "(start_day <= ? AND end_day >= ?) OR repeat = 1",
                        new String[]{Integer.toString(endDay), Integer.toString(startDay)}, "start ASC"), null);
                events.clear();
                try {
                    events.addAll(RecurrenceEventManager.getRecurringEvents(loaded, startDay, endDay));
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                    if (cancelCallback != null) {
                        handler.post(cancelCallback);
                    }
                    return;
                }
                for (Event event : loaded) {
                    if (event.startDay <= endDay && event.endDay >= startDay) {
                        events.add(event);
                    }
                }
                Collections.sort(events);
                handler.post(successCallback);
            }
        });
    }
}
