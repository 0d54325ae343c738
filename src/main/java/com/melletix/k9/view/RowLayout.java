/*
 * A LinearLayout subclass that wraps its visible children into rows. onMeasure measures each child
 * and starts a new row when the next child would exceed the content width. It then sizes itself
 * from the widest row and the sum of the row heights. The row list is stored, and onLayout places
 * children left to right, stepping down by each row's height plus the vertical spacing. GONE
 * children are skipped in both passes.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pl.meldetro.securemail.R;

public class RowLayout extends LinearLayout {
	final int horizontalSpacing;
	private final int verticalSpacing;
	private List<RowLayout$RowMeasurement> rows = Collections.emptyList();

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RowLayout);
		// Styleable indices 0 and 1 give the two spacings, both defaulting to 5 pixels.
		horizontalSpacing = a
				.getDimensionPixelSize(0,
						5);
		verticalSpacing = a.getDimensionPixelSize(
				1, 5);

		// The TypedArray is returned to the pool once both values are read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Padding is removed so rows are measured against the content area.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec)
				- getHorizontalPadding();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec)
				- getVerticalPadding();

		List<RowLayout$RowMeasurement> rows = new ArrayList<RowLayout$RowMeasurement>();
		// A row exists before any child is seen, so an empty layout still yields one row of height
		// 0, and onLayout relies on having at least one row.
		RowLayout$RowMeasurement currentRow = new RowLayout$RowMeasurement(this, widthSize, widthMode);
		rows.add(currentRow);

		for (View child : getVisibleChildren()) {
			LayoutParams childParams = (LayoutParams) child
					.getLayoutParams();
			int childSpecWidth = toMeasureSpec(childParams.width, widthSize,
					widthMode);
			int childSpecHeight = toMeasureSpec(childParams.height, heightSize,
					heightMode);
			
			child.measure(childSpecWidth, childSpecHeight);

			int measuredWidth = child.getMeasuredWidth();
			int measuredHeight = child.getMeasuredHeight();

			// A child wider than the content width gets a row to itself. If it comes first, the
			// initial row stays empty with height 0.
			if (currentRow.canFit(measuredWidth)) {
				currentRow = new RowLayout$RowMeasurement(this, widthSize,
						widthMode);
				rows.add(currentRow);
			}

			currentRow.add(measuredWidth, measuredHeight);
		}

		int w = 0;
		int h = 0;

		// Spacing goes only between rows: heights 30 and 40 with spacing 5 give h = 75.
		for (int i = 0; i < rows.size(); i++) {
			RowLayout$RowMeasurement row = rows.get(i);
			h += row.getHeight();
			if (i < rows.size() - 1)
				h += verticalSpacing;

			w = Math.max(w, row.getWidth());
		}

		// EXACTLY takes the parent's size as given. The other modes use the content size plus
		// padding.
		int measuredWidth = widthMode == MeasureSpec.EXACTLY ? MeasureSpec
				.getSize(widthMeasureSpec) : w + getHorizontalPadding();
		int measuredHeight = heightMode == MeasureSpec.EXACTLY ? MeasureSpec
				.getSize(heightMeasureSpec) : h + getVerticalPadding();

		setMeasuredDimension(measuredWidth, measuredHeight);

		// Kept read-only for onLayout, which uses the row heights in the same order.
		this.rows = Collections.unmodifiableList(rows);
	}

	/**
	 * MATCH_PARENT gets exactly the available size. WRAP_CONTENT gets it as an upper bound, or no
	 * bound when the parent is unbounded. Any other value is an exact pixel size.
	 */
	private int toMeasureSpec(int pixelsOrConstant, int max, int parentSpecMode) {
		int mode;
		int size;
		switch (pixelsOrConstant) {
			case LayoutParams.MATCH_PARENT: {
				mode = MeasureSpec.EXACTLY;
				size = max;
				break;
			}
			case LayoutParams.WRAP_CONTENT: {
				mode = parentSpecMode == MeasureSpec.UNSPECIFIED ?
						MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;
				size = max;
				break;
			}
			default: {
				mode = MeasureSpec.EXACTLY;
				size = pixelsOrConstant;
				break;
			}
		}
		return MeasureSpec.makeMeasureSpec(size, mode);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Wrapping is decided again here from x positions. The stored rows only supply the height
		// of each step down.
		int availableWidth = getMeasuredWidth() - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();

		Iterator<RowLayout$RowMeasurement> it = rows.iterator();
		// onMeasure always stores at least one row, so this first next succeeds after a measure
		// pass.
		RowLayout$RowMeasurement row = it.next();

		for (View child : getVisibleChildren()) {
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (x + childWidth > availableWidth) {
				x = getPaddingLeft();
				// Moves down by the height of the row being left, then on to the next row. Once
				// rows run out, the last row's height keeps being used.
				y += row.height + verticalSpacing;

				if (it.hasNext())
					row = it.next();
			}

			child.layout(x, y, x + childWidth, y + childHeight);
			// Spacing follows every child, so the next child's overflow test includes it.
			x += childWidth + horizontalSpacing;
		}
	}

	/**
	 * Builds a fresh list in child index order each call, so measure and layout see the same
	 * sequence.
	 */
	private List<View> getVisibleChildren() {
		List<View> list = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// INVISIBLE children still take space; only GONE ones are dropped.
			if (child.getVisibility() == GONE)
				continue;
			list.add(child);
		}
		return list;
	}

	protected int getVerticalPadding() {
		return getPaddingTop() + getPaddingBottom();
	}

	protected int getHorizontalPadding() {
		return getPaddingLeft() + getPaddingRight();
	}
}
