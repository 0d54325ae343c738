/*
 * Lays out a LockPatternView at 300 by 300 pixels, feeds it one touch gesture through
 * dispatchTouchEvent, and checks the pattern reported to the listener and held by the view.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    @Test
    public void reportsTheCellsDrawnInOrder() {
        LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The gesture below passes (50,50), (150,60), (250,50) and (240,150): the top row left to
        // right, then the middle-right cell. With 100 px cells these are cells 0, 1, 2 and 5, the
        // expected string.
        view.layout(0, 0, 300, 300);
        final List<String> detected = new ArrayList<String>();
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {}
            public void onPatternCleared() {}
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {}
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                // patternToString turns the finished pattern into the text collected here.
                detected.add(LockPatternUtils.patternToString(pattern));
            }
        });
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 150, 60);
        touch(view, MotionEvent.ACTION_MOVE, 250, 50);
        touch(view, MotionEvent.ACTION_MOVE, 240, 150);
        touch(view, MotionEvent.ACTION_UP, 240, 150);
        // Exactly one detection is reported, holding the four cells in the order they were drawn.
        assertEquals("[0125]", detected.toString());
        assertEquals(4, view.getPattern().size());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event uses the current uptime for both its down time and its event time, with meta
        // state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
