/*
 * Runnable that reads the time zone for the view's context, applies it to the base date and the
 * current time, and redraws the view.
 */
package com.melletix.k9.activity.exchange.calendar;

import com.melletix.k9.mail.exchange.calendar.Utils;

class DayCalendarView$1
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$1(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    String timeZone = Utils.getTimeZone(this.dayView.context, this);
    this.dayView.baseDate.timezone = timeZone;
    // normalize(true) recomputes the date fields for the new zone and ignores daylight saving.
    this.dayView.baseDate.normalize(true);
    this.dayView.currentTime.switchTimezone(timeZone);
    this.dayView.invalidate();
  }
}
