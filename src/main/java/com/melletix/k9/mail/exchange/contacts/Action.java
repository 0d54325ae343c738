/*
 * Holds one selectable list entry: a label, an icon resource id and the click listener to run, all
 * fixed when the entry is constructed.
 */
package com.melletix.k9.mail.exchange.contacts;

import android.view.View.OnClickListener;

public class Action {
	private String label, subtitle;
	private int iconResId;
	private OnClickListener listener;
	
	public Action(String label, int iconResId, OnClickListener listener) {
		this.label = label;
		this.iconResId = iconResId;
		this.listener = listener;
	}
	
	public int getIconResId() {
		return iconResId;
	}
	
	public OnClickListener getListener() {
		return listener;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
}
