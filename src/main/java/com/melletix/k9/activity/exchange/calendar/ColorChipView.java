/*
 * Draws a color chip for a calendar or event in one of three modes: mode 0 fills the view with the
 * set color, mode 2 fills it with a dimmed version of that color, and mode 1 outlines it with four
 * stripes.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melletix.k9.mail.exchange.calendar.Utils;

/**
 * This class implements a color chip that shows a calendar or event
 * color.
 */
public class ColorChipView extends View {
    private Paint mPaint;
    private float mWidth;
    private int mMode = 0;
    int stripeWidth = 4;
    int color;

    public ColorChipView(Context context) {
        super(context);
        init();
    }

    public ColorChipView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        // Keeps the stroke width of a fresh Paint so that modes 0 and 2 can restore it after mode
        // 1 has widened the stroke.
        mWidth = mPaint.getStrokeWidth();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Sets the mode for rendering the color
     */
    public void setMode(int mode) {
        // Any other value is ignored and the current mode is kept.
        if (mode != 0 && mode != 1 && mode != 2) {
            return;
        }
        mMode = mode;
        invalidate();
    }

    /**
     * Sets the color for rendering
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Subtracting one gives the last pixel coordinate inside the view.
        int w = getWidth() - 1;
        int h = getHeight() - 1;

        int c = color;

        if (mMode == 2) {
            c = Utils.getDimmedColor(c);
        }
        mPaint.setColor(c);
        switch (mMode) {
            case 0:
            case 2:
                mPaint.setStrokeWidth(mWidth);
                canvas.drawRect(0, 0, w, h, mPaint);
                break;
            case 1:
                if (stripeWidth > 0) {
                    // Each line is centred half a stripe in from its edge, so a stripe of width 4
                    // covers pixels 0 to 4 from that edge, with lines at y=2, y=h-2, x=2 and
                    // x=w-2.
                    int half = stripeWidth / 2;
                    mPaint.setStrokeWidth(stripeWidth);
                    canvas.drawLines(new float[] {
                            0, half, w, half,
                            0, h - half, w, h - half,
                            half, 0, half, h,
                            w - half, 0, w - half, h
                        }, mPaint);
                }
                break;
        }
    }
}
