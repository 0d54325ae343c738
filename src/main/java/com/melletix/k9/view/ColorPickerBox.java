/*
 * Draws the saturation/value square of a color picker for one hue. A horizontal gradient from
 * white to the pure hue is multiplied by a vertical gradient from white to black. setHue stores
 * the hue and invalidates the view, so the next onDraw rebuilds the horizontal shader. The paint
 * and the vertical shader are created once, on the first draw. Each side of the square is 240
 * times the one-dp dimension.
 */
package com.melletix.k9.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import pl.meldetro.securemail.R;

public class ColorPickerBox extends View {
	float hue;
	float[] hsv = new float[3];
	Shader horizontalShader;
	Shader verticalShader;
	float density;
	/**
	 * Used only to size the square: 240 dp per side.
	 */
	float maxHue = 240;
	float size;
	Paint paint;

	public ColorPickerBox(Context context) {
		this(context, null);
	}

	public ColorPickerBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDimension(R.dimen.colorpicker_onedp);
		size = maxHue * density;
		// Below API 11 there is no layer type to set, so the software layer is requested only from
		// that level on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			enableSoftwareLayer();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableSoftwareLayer() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A null paint means this is the first draw.
		if (paint == null) {
			paint = new Paint();
			verticalShader = new LinearGradient(0, 0, 0, size,
											Color.WHITE, Color.BLACK,
											Shader.TileMode.CLAMP);
		}

		// Full saturation and value give the pure hue: hue 0 gives red and 120 gives green.
		hsv[2] = 1;
		hsv[1] = 1;
		hsv[0] = hue; // Hue
		int color = Color.HSVToColor(hsv);
		
		horizontalShader = new LinearGradient(0, 0, size, 0,
											Color.WHITE, color,
											Shader.TileMode.CLAMP);

		// With MULTIPLY, the top-left corner is white, the top-right is the pure hue, and the
		// bottom edge is black.
		ComposeShader shader = new ComposeShader(verticalShader,
											horizontalShader, PorterDuff.Mode.MULTIPLY);
		paint.setShader(shader);
		canvas.drawRect(0, 0, size, size, paint);
	}
	
	public void setHue(float h) {
		hue = h;
		invalidate();
	}
}
