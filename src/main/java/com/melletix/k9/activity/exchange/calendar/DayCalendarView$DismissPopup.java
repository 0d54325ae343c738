/*
 * Runnable that dismisses the view's popup when one is set and does nothing otherwise.
 */
package com.melletix.k9.activity.exchange.calendar;

class DayCalendarView$DismissPopup
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$DismissPopup(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    if (this.dayView.popup != null)
      this.dayView.popup.dismiss();
  }
}
