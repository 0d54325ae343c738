/*
 * Listener that runs the fade of the today highlight, keeping the animator it expects and a
 * restart request. When that animator ends, it starts a fresh 600 ms fade from 255 to 0 if a
 * restart was requested. Otherwise it clears the highlight state and redraws. An end from any
 * other animator only detaches and cancels that animator.
 */
package com.melletix.k9.activity.exchange.calendar;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

class DayCalendarView$TodayAnimatorListener extends AnimatorListenerAdapter
{
  final DayCalendarView dayView;
  /**
   * volatile, so values stored through the setters from other threads are seen by onAnimationEnd.
   */
  private volatile Animator animator = null;
  private volatile boolean restartPending = false;

  DayCalendarView$TodayAnimatorListener(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void onAnimationEnd(Animator animation)
  {
    // End handling runs under this listener's lock, so two ends are processed one after the other.
    synchronized (this)
    {
      if (this.animator != animation)
      {
        animation.removeAllListeners();
        animation.cancel();
      }
      else if (this.restartPending)
      {
        if (this.dayView.todayAnimator != null)
        {
          this.dayView.todayAnimator.removeAllListeners();
          this.dayView.todayAnimator.cancel();
        }
        this.dayView.todayAnimator = ObjectAnimator.ofInt(this.dayView, "animateTodayAlpha", new int[] { 255, 0 });
        this.animator = this.dayView.todayAnimator;
        this.restartPending = false;
        // The listener registers itself again, so the new animator's end comes back here.
        this.dayView.todayAnimator.addListener(this);
        this.dayView.todayAnimator.setDuration(600L);
        this.dayView.todayAnimator.start();
      }
      else
      {
        this.dayView.animateToday = false;
        this.dayView.animateTodayAlpha = 0;
        this.animator.removeAllListeners();
        this.animator = null;
        this.dayView.todayAnimator = null;
        this.dayView.invalidate();
      }
    }
  }

  public void setAnimator(Animator animator)
  {
    this.animator = animator;
  }

  public void setRestartPending(boolean restartPending)
  {
    this.restartPending = restartPending;
  }
}
