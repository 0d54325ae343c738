/*
 * Tracks one row's running width and tallest child while RowLayout packs children. Each added
 * child is separated from the previous one by the layout's horizontalSpacing.
 */
package com.melletix.k9.view;

import android.view.View;

final class RowLayout$RowMeasurement {
	final RowLayout layout;
	private int width;
	int height;
    private final int maxWidth;
    private final int widthMode;

	public RowLayout$RowMeasurement(RowLayout layout, int maxWidth, int widthMode) {
        this.layout = layout;
        this.maxWidth = maxWidth;
        this.widthMode = widthMode;
    }

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * True means the child does not fit and a new row is needed. For example, maxWidth 100, width
	 * 60, spacing 5 and child 40 give 105 > 100. With an UNSPECIFIED width mode it is always
	 * false, so every child stays on one row.
	 */
	public boolean canFit(int childWidth) {
        return widthMode != View.MeasureSpec.UNSPECIFIED && widthWith(childWidth) > maxWidth;
	}

	public void add(int childWidth, int childHeight) {
		width = widthWith(childWidth);
		height = Math.max(height, childHeight);
	}

    private int widthWith(int childWidth) {
        // The first child in a row adds no spacing.
        return width != 0 ? width + layout.horizontalSpacing + childWidth : childWidth;
    }
}
