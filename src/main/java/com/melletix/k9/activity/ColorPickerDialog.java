/*
 * Builds an AlertDialog with a hue SeekBar above a square ColorPickerBox, both editing one hsv
 * array the object keeps from construction: the bar sets hue, touches in the box set saturation
 * and value, and each edit repaints the bar's background. getColor converts hsv anew on each call,
 * and OK hands that value to the listener; cancelling reports nothing, yet hsv keeps the edits for
 * a later showDialog.
 */
package com.melletix.k9.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melletix.k9.view.ColorPickerBox;

import pl.meldetro.securemail.R;

/**
 * Lets the user pick a colour: a hue bar and a saturation/value box, with the pick shown as the
 * bar's background. OK hands the colour to the listener.
 */
public class ColorPickerDialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final Context context;
    private final OnColorChangedListener listener;
    /**
     * Hue in degrees from 0 up to 360, saturation and value from 0 to 1.
     */
    private final float[] hsv = new float[3];

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        this.context = context;
        this.listener = listener;
        // The initial colour's alpha is dropped, as getColor always yields an opaque colour.
        Color.colorToHSV(initialColor, hsv);
    }

    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    public void showDialog() {
        // Side of the box in pixels, e.g. 720 when the one-dp dimension is 3.
        final float size = 240 * context.getResources().getDimension(R.dimen.colorpicker_onedp);
        final ColorPickerBox box = new ColorPickerBox(context);
        box.setHue(hsv[0]);
        final SeekBar hueBar = new SeekBar(context);
        hueBar.setMax(360);
        hueBar.setProgress((int) hsv[0]);
        hueBar.setBackgroundColor(getColor());
        hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Hue 360 equals hue 0, so the bar's end is folded back to keep hsv[0] below 360.
                hsv[0] = progress == 360 ? 0 : progress;
                box.setHue(hsv[0]);
                hueBar.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Across the box saturation grows from 0 to 1, down it value falls from 1 to 0.
        box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With size 720, a touch at x 360 and y 180 gives saturation 0.5 and value 0.75;
                // touches outside the box are pinned to its edge.
                hsv[1] = Math.max(0f, Math.min(1f, event.getX() / size));
                hsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / size));
                hueBar.setBackgroundColor(getColor());
                // Returning true claims the gesture, so moves keep arriving while the finger
                // drags.
                return true;
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(hueBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(box, new LinearLayout.LayoutParams((int) size, (int) size));
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.colorChanged(getColor());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
