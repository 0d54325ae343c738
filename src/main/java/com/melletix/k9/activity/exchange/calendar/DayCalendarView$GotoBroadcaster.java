/*
 * Animation listener that acts when a view-switch animation ends. It resets the horizontal offset
 * of both switcher children. It then writes the month and year of the start time into the
 * month_name text view next to the switcher. The text comes from DateUtils.formatDateRange through
 * a reused StringBuilder and Formatter.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import pl.meldetro.securemail.R;

class DayCalendarView$GotoBroadcaster
  implements Animation.AnimationListener
{
  final DayCalendarView dayView;
  /**
   * Buffer behind the formatter; it is emptied before each use and guarded by its own lock.
   */
  private final StringBuilder formatBuilder = new StringBuilder(50);
  private final Formatter formatter = new Formatter(this.formatBuilder, Locale.getDefault());
  private final Time time;

  public DayCalendarView$GotoBroadcaster(DayCalendarView view, Time startTime, Time endTime)
  {
    this.dayView = view;
    this.time = startTime;
  }

  private String formatDateRange(Context context, long startMillis, long endMillis, int flags)
  {
    // The zone is UTC when the flags ask for it; otherwise it is the device's current zone.
    String timeZone = (flags & DateUtils.FORMAT_UTC) != 0 ? "UTC" : Time.getCurrentTimezone();
    // The lock stops two callers from mixing text in the shared builder.
    synchronized (this.formatBuilder)
    {
      this.formatBuilder.setLength(0);
      // FORMAT_NO_MONTH_DAY is added when several days are shown
      int rangeFlags = this.dayView.numDays > 1 ? flags | DateUtils.FORMAT_NO_MONTH_DAY : flags;
      return DateUtils.formatDateRange(context, this.formatter, startMillis, endMillis, rangeFlags, timeZone).toString();
    }
  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    ((DayCalendarView)this.dayView.viewSwitcher.getCurrentView()).viewStartX = 0;
    ((DayCalendarView)this.dayView.viewSwitcher.getNextView()).viewStartX = 0;
    // The text view is looked up on the switcher's parent, not on the switcher itself.
    showMonthName((TextView)((View)this.dayView.viewSwitcher.getParent()).findViewById(R.id.month_name), this.time);
  }

  /**
   * Repeat and start need no action.
   */
  @Override
  public void onAnimationRepeat(Animation animation)
  {
  }

  @Override
  public void onAnimationStart(Animation animation)
  {
  }

  protected void showMonthName(TextView textView, Time time)
  {
    // With several days the date and year flags also get
    // FORMAT_NO_MONTH_DAY, which leaves the month and year. Start and end are the same instant.
    String monthName = formatDateRange(this.dayView.getContext(), time.toMillis(true), time.toMillis(true), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toUpperCase();
    textView.setText(monthName);
    textView.invalidate();
  }
}
