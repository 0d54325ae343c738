package com.melletix.k9.activity.exchange.calendar;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Animator listener that copies the scroll animation's start, cancel and end into the view's
 * scrolling flag.
 */
class DayCalendarView$4 extends AnimatorListenerAdapter
{
  final DayCalendarView dayView;

  DayCalendarView$4(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void onAnimationCancel(Animator animator)
  {
    // Cancelling only clears the flag and does not call onScrollFinished here.
    this.dayView.scrolling = false;
  }

  @Override
  public void onAnimationEnd(Animator animator)
  {
    this.dayView.scrolling = false;
    // The flag is cleared before onScrollFinished, so that call sees the view as no longer
    // scrolling.
    this.dayView.onScrollFinished();
    this.dayView.invalidate();
  }

  @Override
  public void onAnimationStart(Animator animator)
  {
    this.dayView.scrolling = true;
  }
}
