/*
 * Runnable that moves a fling forward one step at a time. While the scroller still runs and the
 * view is not paused, it copies the scroller's Y, plays the edge glow, clamps the position,
 * updates the first hour and reposts itself. Otherwise it finishes the scroll.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.os.Build;

class DayCalendarView$ContinueScroll
  implements Runnable
{
  final DayCalendarView dayView;

  DayCalendarView$ContinueScroll(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public void run()
  {
    // Once the scroller reports completion, scrolling stays false, so this run takes the finish
    // branch.
    this.dayView.scrolling = this.dayView.scrolling && this.dayView.scroller.computeScrollOffset();
    if (this.dayView.scrolling && !this.dayView.paused)
    {
      this.dayView.viewStartY = this.dayView.scroller.getCurrY();
      if (this.dayView.callEdgeEffectOnAbsorb)
      {
        if (this.dayView.viewStartY < 0)
        {
          // The last velocity is absorbed once per fling at whichever edge is passed first, and
          // the flag stops any repeat.
          this.dayView.topEdgeEffect.onAbsorb((int)this.dayView.lastVelocity);
          this.dayView.callEdgeEffectOnAbsorb = false;
        }
        else if (this.dayView.viewStartY > this.dayView.maxViewStartY)
        {
          this.dayView.bottomEdgeEffect.onAbsorb((int)this.dayView.lastVelocity);
          this.dayView.callEdgeEffectOnAbsorb = false;
        }
        // getCurrVelocity is read only on API 13 and later; below that lastVelocity keeps its
        // earlier value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
          this.dayView.lastVelocity = this.dayView.scroller.getCurrVelocity();
      }
      // Clamp to the bounds only when the scroll started at one of the edges
      if ((this.dayView.scrollStartY == 0) || (this.dayView.scrollStartY == this.dayView.maxViewStartY))
      {
        if (this.dayView.viewStartY < 0)
          this.dayView.viewStartY = 0;
        else if (this.dayView.viewStartY > this.dayView.maxViewStartY)
          this.dayView.viewStartY = this.dayView.maxViewStartY;
      }
      this.dayView.updateFirstHour();
      this.dayView.handler.post(this);
      this.dayView.invalidate();
    }
    else
    {
      this.dayView.onScrollFinished();
      this.dayView.invalidate();
    }
  }
}
