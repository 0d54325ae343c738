/*
 * Separator row showing a fixed string given at construction rather than a date-derived label.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.view.LayoutInflater;

public class SeparatorTextElement extends SeparatorElement {
	
	private String text;
	
	public SeparatorTextElement(LayoutInflater inflater, String text)
	{
		super(inflater);
		this.text = text;
	}

	@Override
	protected String getText() {
		return text;
	}
}
