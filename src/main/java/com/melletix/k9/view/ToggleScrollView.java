package com.melletix.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

/**
 * ScrollView whose touch handling depends on mTouchEnabled. When it is false, touches are used up
 * without scrolling and are never intercepted from children.
 */
public class ToggleScrollView extends ScrollView {

    private boolean mTouchEnabled = true;
    private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector(this));

    public ToggleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnabled) {
            return super.onTouchEvent(event);
        }
        // The event is reported as handled so it is not passed on while touch is off.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mTouchEnabled) {
            boolean ret;
            try {
                ret = super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                // ScrollView may throw here; treat the event as not intercepted
                return false;
            }
            // For a down event, ScrollView's own decision is returned unchanged.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // TODO: return true if child isn't scrolled to it's top and the event requests
                // scrolling
                return ret;
            } else {
                // Only intercept gestures that the detector recognizes as vertical scrolling.
                return mGestureDetector.onTouchEvent(event) ? ret : false;
            }
        }
        return false;  // We don't want any gesture in this case
    }

    /**
     * Focus moving to a WebView skips the ScrollView handling, which would otherwise scroll to
     * bring the focused child into view.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        if (!(focused instanceof WebView)) {
            super.requestChildFocus(child, focused);
        }
    }

    static class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        final ToggleScrollView scrollView;

        YScrollDetector(ToggleScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // Counts as vertical only when the Y movement is strictly larger. For example, dx
                // 5 and dy 3 gives false, and equal values also give false.
                return Math.abs(distanceY) > Math.abs(distanceX);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
