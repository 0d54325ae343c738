// Stand-in for the lock pattern library's LockPatternView (not served by any registry): a 3x3 grid
// of dots; a finger drawn across it picks cells in order, and the listener hears the start, each
// added cell and the finished pattern. Written from how the lock screens use it.
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    public enum DisplayMode { Correct, Animate, Wrong }

    public static final class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] used = new boolean[3][3];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        used[0] = new boolean[3];
        used[1] = new boolean[3];
        used[2] = new boolean[3];
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) {
                    // Start is reported on every touch-down in this stub, even one that lands away
                    // from any dot. The library reports it only once a touch hits a cell.
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                if (listener != null) {
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        listener.onPatternDetected(getPattern());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
        }
        return false;
    }

    /** Adds the cell under the point when the point lies near its centre and it is not yet used. */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
        if (row < 0 || row > 2 || column < 0 || column > 2 || used[row][column]) {
            return;
        }
        float dx = x - (column + 0.5f) * cellWidth, dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) * 0.35f;
        if (dx * dx + dy * dy > radius * radius) {
            return;
        }
        // Only the touched cell is added here. The library also adds a skipped cell that lies
        // midway between the last cell and this one.
        used[row][column] = true;
        pattern.add(new Cell(row, column));
        if (listener != null) {
            listener.onPatternCellAdded(getPattern());
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) * 0.1f;
        boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
        // Animate is drawn like Correct in this stub, whereas the library replays the pattern cell
        // by cell.
        int pathColor = displayMode == DisplayMode.Wrong ? Color.RED : Color.CYAN;
        paint.setColor(pathColor);
        for (int i = 1; showPath && i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine((a.column + 0.5f) * cellWidth, (a.row + 0.5f) * cellHeight,
                    (b.column + 0.5f) * cellWidth, (b.row + 0.5f) * cellHeight, paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean marked = showPath && used[row][column];
                paint.setColor(marked ? pathColor : Color.GRAY);
                canvas.drawCircle((column + 0.5f) * cellWidth, (row + 0.5f) * cellHeight,
                        marked ? radius * 1.5f : radius, paint);
            }
        }
    }
}
