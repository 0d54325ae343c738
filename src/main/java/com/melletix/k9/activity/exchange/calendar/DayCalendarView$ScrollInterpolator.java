/*
 * Interpolator that eases out along a fifth-power curve and cancels the view's animation once less
 * than a pixel remains.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.view.animation.Interpolator;

class DayCalendarView$ScrollInterpolator
  implements Interpolator
{
  final DayCalendarView dayView;

  public DayCalendarView$ScrollInterpolator(DayCalendarView view)
  {
    this.dayView = view;
  }

  @Override
  public float getInterpolation(float input)
  {
    float shifted = input - 1.0F;
    // The curve is 1 + (t - 1)^5; for example, t = 0.5 gives 1 - 0.03125 = 0.96875.
    float interpolated = 1.0F + shifted * (shifted * (shifted * (shifted * shifted)));
    // Stop the animation once less than a pixel remains
    if ((1.0F - interpolated) * this.dayView.animationDistance < 1.0F)
      this.dayView.cancelAnimation();
    return interpolated;
  }
}
