/*
 * Callback for a size change, taking the new width and height followed by the old ones.
 */
package com.melletix.k9.view;

public interface OnSizeChangeListener {
	public abstract void onSizeChanged(int sizeW, int sizeH, int oldSizeW, int oldSizeH);
}
