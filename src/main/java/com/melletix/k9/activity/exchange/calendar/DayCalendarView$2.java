package com.melletix.k9.activity.exchange.calendar;

/**
 * Runnable that restores the click highlight saved in savedClickedEvent, clears the saved copy so
 * it is used once, and redraws.
 */
class DayCalendarView$2
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$2(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    this.dayView.clickedEvent = this.dayView.savedClickedEvent;
    this.dayView.savedClickedEvent = null;
    this.dayView.invalidate();
  }
}
