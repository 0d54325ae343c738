package com.melletix.k9.mail.exchange.contacts.row;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that expands or collapses a view, depending on its current state.
 * 
 */
public class ExpandCollapseAnimation extends Animation {
  private final View view;
  private final int startHeight;
  private final int heightDelta;
  private final int fullHeight;

  private final boolean expanding;

  /**
   * Initializes expand collapse animation.
   * 
   * @param view The view to animate.
   * @param duration The duration of a full expand or collapse, in ms.
   * @param viewWidth The width used to measure the full height of the view.
   */
  public ExpandCollapseAnimation(View view, int duration, int viewWidth) {
    this.view = view;
    Animation animation = this.view.getAnimation();

    // A running instance of this animation is reversed; otherwise a visible view collapses and any
    // other view expands.
    if (animation != null && animation instanceof ExpandCollapseAnimation)
      expanding = !((ExpandCollapseAnimation) animation).expanding;
    else
      expanding = !(this.view.getVisibility() == View.VISIBLE);

    fullHeight = measureHeight(viewWidth, this.view);

    int endHeight = (expanding) ? fullHeight : 0;

    if (expanding) {
      this.view.setVisibility(View.VISIBLE);

      // If no animation is running, start from a collapsed view
      if (animation == null || animation.hasEnded())
        this.view.getLayoutParams().height = 0;
    }
    // A negative layout height is not a pixel size, so the measured height is used instead.
    startHeight =
        (this.view.getLayoutParams().height >= 0) ? this.view.getLayoutParams().height : this.view
            .getMeasuredHeight();
    heightDelta = endHeight - startHeight;

    // Duration scales with the share of full height still to travel, e.g. 100 of 400 px at 300 ms
    // gives 75 ms.
    setDuration((long) ((1.0f * Math.abs(heightDelta) / fullHeight) * duration));
  }

  /**
   * Applies the expand collapse animation to the view on every frame, depending on the value of
   * {@code interpolatedTime}.
   */
  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation) {
    super.applyTransformation(interpolatedTime, transformation);

    // Height moves from start toward end as time advances; requestLayout applies the new height.
    view.getLayoutParams().height = (int) (startHeight + heightDelta * interpolatedTime);
    view.requestLayout();

    // If the animation is complete
    if (interpolatedTime == 1 && !expanding) {
      view.setVisibility(View.GONE);
      // Restore the full height for the next expand
      view.getLayoutParams().height = fullHeight;
    }
  }

  /**
   * Measures with the width fixed and the height unconstrained, giving the height of the fully
   * shown view.
   */
  private int measureHeight(int screenWidth, View v) {
    int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    int width = screenWidth;
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    v.measure(widthSpec, unspecifiedSpec);
    return v.getMeasuredHeight();
  }

}
