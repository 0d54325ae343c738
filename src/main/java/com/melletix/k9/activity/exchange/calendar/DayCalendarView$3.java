package com.melletix.k9.activity.exchange.calendar;

/**
 * Runnable that sends the clicked event, if any, to the controller with its times, the view's
 * horizontal centre, the click's Y position and the selected time, then clears the click and
 * redraws.
 */
class DayCalendarView$3
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$3(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    if (this.dayView.clickedEvent != null)
    {
      this.dayView.controller.sendEventRelatedEvent(this, 2L, this.dayView.clickedEvent.id, this.dayView.clickedEvent.startMillis, this.dayView.clickedEvent.endMillis, this.dayView.getWidth() / 2, this.dayView.clickedYLocation, this.dayView.getSelectedTimeInMillis(), this.dayView.clickedEvent.exceptionStart, this.dayView.clickedEvent.organizer);
    }
    // Cleared even when nothing was sent, so a click never lasts past this run.
    this.dayView.clickedEvent = null;
    this.dayView.invalidate();
  }
}
