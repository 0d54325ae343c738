/*
 * Runnable that refreshes the view's current time and today's Julian day and redraws. While the
 * view is not paused, it also reposts itself.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.text.format.Time;

class DayCalendarView$UpdateCurrentTime
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$UpdateCurrentTime(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    long now = System.currentTimeMillis();
    this.dayView.currentTime.set(now);
    // Reschedule at the next five-minute boundary
    if (!this.dayView.paused)
      this.dayView.handler.postDelayed(this.dayView.updateCurrentTime, 300000L - now % 300000L);
    this.dayView.todayJulianDay = Time.getJulianDay(now, this.dayView.currentTime.gmtoff);
    this.dayView.invalidate();
  }
}
