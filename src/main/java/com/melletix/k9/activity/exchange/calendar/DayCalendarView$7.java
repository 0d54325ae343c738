package com.melletix.k9.activity.exchange.calendar;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Listener for the all-day area height animation that, when it ends, resets the height state and
 * forces a remeasure.
 */
class DayCalendarView$7 extends AnimatorListenerAdapter
{
  final DayCalendarView dayView;

  DayCalendarView$7(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void onAnimationEnd(Animator animator)
  {
    // When the end comes from cancelling animations, animateDayHeight and the expand-icon flag
    // stay as they are.
    if (!this.dayView.cancellingAnimations)
    {
      this.dayView.animateDayHeight = 0;
      // The expand icon is used only while not all all-day events are shown.
      DayCalendarView.useExpandIcon = !DayCalendarView.showAllAllDayEvents;
    }
    this.dayView.remeasure = true;
    this.dayView.invalidate();
  }
}
