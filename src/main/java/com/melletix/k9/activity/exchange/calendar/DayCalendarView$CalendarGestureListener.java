/*
 * Adapter that forwards GestureDetector callbacks to the view's doDown, doFling, doLongPress,
 * doScroll and doSingleTapUp, logging each one when DEBUG is on. A gesture that began in the
 * all-day area is limited to horizontal movement. Mostly vertical motion there is refused.
 * Otherwise the vertical part is zeroed before it is forwarded.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melletix.k9.MLog;

class DayCalendarView$CalendarGestureListener extends GestureDetector.SimpleOnGestureListener
{
  final DayCalendarView dayView;

  DayCalendarView$CalendarGestureListener(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public boolean onDown(MotionEvent event)
  {
    if (DayCalendarView.DEBUG)
      MLog.error(DayCalendarView.TAG, "GestureDetector.onDown");
    this.dayView.doDown(event);
    // Returning true from onDown lets the detector go on to deliver scroll, fling and tap
    // callbacks for this gesture.
    return true;
  }

  @Override
  public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY)
  {
    if (DayCalendarView.DEBUG)
      MLog.error(DayCalendarView.TAG, "GestureDetector.onFling");
    // In the all-day area only horizontal flings are handled
    if (this.dayView.touchStartedInAllDayArea)
    {
      // For example, velocityX 300 with velocityY 900 returns false without a fling, while 900
      // with 300 flings horizontally only.
      if (Math.abs(velocityX) < Math.abs(velocityY))
        return false;
      velocityY = 0.0F;
    }
    this.dayView.doFling(startEvent, endEvent, velocityX, velocityY);
    return true;
  }

  @Override
  public void onLongPress(MotionEvent event)
  {
    if (DayCalendarView.DEBUG)
      MLog.error(DayCalendarView.TAG, "GestureDetector.onLongPress");
    this.dayView.doLongPress(event);
  }

  @Override
  public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY)
  {
    if (DayCalendarView.DEBUG)
      MLog.error(DayCalendarView.TAG, "GestureDetector.onScroll");
    // Any pending click highlight is dropped as soon as a scroll is reported.
    this.dayView.cleanupEventClick();
    // In the all-day area only horizontal scrolls are handled
    if (this.dayView.touchStartedInAllDayArea)
    {
      if (Math.abs(distanceX) < Math.abs(distanceY))
      {
        // Redraws even when refusing, since cleanupEventClick above may have changed what is
        // drawn.
        this.dayView.invalidate();
        return false;
      }
      distanceY = 0.0F;
    }
    this.dayView.doScroll(startEvent, endEvent, distanceX, distanceY);
    return true;
  }

  @Override
  public boolean onSingleTapUp(MotionEvent event)
  {
    if (DayCalendarView.DEBUG)
      MLog.error(DayCalendarView.TAG, "GestureDetector.onSingleTapUp");
    this.dayView.doSingleTapUp(event);
    return true;
  }
}
