package com.melletix.k9.activity.exchange.calendar;

/**
 * Runnable whose only work is calling the view's runPendingUpdate, so that call can be queued as a
 * Runnable.
 */
class DayCalendarView$5
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$5(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    this.dayView.runPendingUpdate();
  }
}
