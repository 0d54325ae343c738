package com.melletix.k9;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;

/** Touches a view as a finger does: a press and a release at its centre, dispatched to its window. */
public final class Taps {

    private Taps() {
    }

    public static void tap(View view) {
        press(view, 50);
    }

    /** Holds a finger on the view until the long press is taken, then lets go. */
    public static void longPress(View view) {
        press(view, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void press(View view, long hold) {
        // lets the window lay out what it shows first
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the text shown under the given view, such as a row of a dialog's list. */
    public static void tapText(View root, CharSequence text) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("nothing shows " + text, found.isEmpty());
        tap(found.get(0));
    }
}
