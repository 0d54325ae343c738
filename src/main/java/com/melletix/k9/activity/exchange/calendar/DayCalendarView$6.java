/*
 * Runnable that puts a freshly loaded, sorted set of events into the view. It copies the events
 * into the event list and puts the all-day ones into their own list. It then clears or resizes the
 * two layout caches and recomputes event relations and layout. Finally it either fades the events
 * in or simply redraws.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.text.StaticLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.melletix.k9.mail.exchange.calendar.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

class DayCalendarView$6
  implements Runnable
{
  final DayCalendarView dayView;
  final TreeSet newEvents;

  DayCalendarView$6(DayCalendarView view, TreeSet events)
  {
    this.dayView = view;
    this.newEvents = events;
  }

  @Override
  public void run()
  {
    // Fade the events in only when a different day range was loaded
    int fadeIn = this.dayView.firstJulianDay != this.dayView.loadedFirstJulianDay ? 1 : 0;
    this.dayView.events = new ArrayList<>(this.newEvents);
    // Stored after the comparison above, so a later load of the same range skips the fade.
    this.dayView.loadedFirstJulianDay = this.dayView.firstJulianDay;
    if (this.dayView.allDayEvents == null)
      this.dayView.allDayEvents = new ArrayList<>();
    else
      this.dayView.allDayEvents.clear();
    for (Event event : (TreeSet<Event>) this.newEvents)
    {
      if (event.drawAsAllday())
        this.dayView.allDayEvents.add(event);
    }
    // An existing array is reused and nulled when it has enough slots; otherwise a new one sized
    // to the event count is made. For example, 10 slots and 6 events keeps the array of 10.
    if ((this.dayView.layouts != null) && (this.dayView.layouts.length >= this.newEvents.size()))
      Arrays.fill(this.dayView.layouts, null);
    else
      this.dayView.layouts = new StaticLayout[this.newEvents.size()];
    if ((this.dayView.allDayLayouts != null) && (this.dayView.allDayLayouts.length >= this.dayView.allDayEvents.size()))
      Arrays.fill(this.dayView.allDayLayouts, null);
    else
      this.dayView.allDayLayouts = new StaticLayout[this.newEvents.size()];
    // Relations are computed from the new lists before the remeasure flags are set and recalculate
    // runs.
    this.dayView.computeEventRelations();
    this.dayView.remeasure = true;
    this.dayView.computeSelectedEvents = true;
    this.dayView.recalculate();
    if (fadeIn != 0)
    {
      if (this.dayView.eventsCrossFadeAnimator == null)
      {
        // Created once, driving the EventsAlpha property from 0 to 255 over 400 ms, and reused on
        // later loads.
        this.dayView.eventsCrossFadeAnimator = ObjectAnimator.ofInt(this.dayView, "EventsAlpha", new int[] { 0, 255 });
        this.dayView.eventsCrossFadeAnimator.setDuration(400L);
      }
      this.dayView.eventsCrossFadeAnimator.start();
    }
    else
    {
      this.dayView.invalidate();
    }
  }
}
