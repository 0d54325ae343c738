/*
 * Click handler for the view's context menu that turns a menu item id into a controller request,
 * built from the selected time or the selected event. Ids 2 and 3 send the selected time with the
 * shown day count and differ only in the last argument. Ids 5, 7 and 8 act on the selected event
 * and do nothing when none is selected. Id 6 requests a new event starting at the selected time.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.view.MenuItem;

import com.melletix.k9.mail.exchange.calendar.Event;

class DayCalendarView$ContextMenuHandler
  implements MenuItem.OnMenuItemClickListener
{
  final DayCalendarView dayView;

  DayCalendarView$ContextMenuHandler(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    switch (item.getItemId())
    {
    case 2:
      this.dayView.controller.sendEvent(this, 32L, this.dayView.getSelectedTime(), null, this.dayView.numDays, -1L, 1);
      break;
    case 3:
      this.dayView.controller.sendEvent(this, 32L, this.dayView.getSelectedTime(), null, this.dayView.numDays, -1L, 2);
      break;
    case 5:
      if (this.dayView.selectedEvent != null)
        this.dayView.controller.sendEventRelatedEvent(this, 4L, this.dayView.selectedEvent.calenarId, this.dayView.selectedEvent.startMillis, this.dayView.selectedEvent.endMillis, 0, 0, -1L, this.dayView.selectedEvent.exceptionStart, this.dayView.selectedEvent.organizer);
      break;
    case 6:
    {
      // New event lasting one hour from the selected time
      long selectedMillis = this.dayView.getSelectedTimeInMillis();
      // For example, a selected time of 10:00 gives a range from 10:00 to 11:00.
      this.dayView.controller.sendEventRelatedEvent(this, 1L, -1L, selectedMillis, selectedMillis + 3600000L, 0, 0, -1L, -1L, "");
      break;
    }
    case 7:
      if (this.dayView.selectedEvent != null)
        this.dayView.controller.sendEventRelatedEvent(this, 8L, this.dayView.selectedEvent.calenarId, this.dayView.selectedEvent.startMillis, this.dayView.selectedEvent.endMillis, 0, 0, -1L, this.dayView.selectedEvent.exceptionStart, this.dayView.selectedEvent.organizer);
      break;
    case 8:
      if (this.dayView.selectedEvent != null)
      {
        Event event = this.dayView.selectedEvent;
        long startMillis = event.startMillis;
        long endMillis = event.endMillis;
        long calenarId = event.calenarId;
        // Unlike ids 5 and 7, this passes -1 and an empty organizer in place of the event's
        // exceptionStart and organizer.
        this.dayView.controller.sendEventRelatedEvent(this, 16L, calenarId, startMillis, endMillis, 0, 0, -1L, -1L, "");
      }
      break;
    default:
      // Unknown ids return false, so the click is not reported as consumed.
      return false;
    }
    return true;
  }
}
