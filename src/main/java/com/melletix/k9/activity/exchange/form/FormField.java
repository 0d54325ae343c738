/*
 * One form entry, holding its type, a label resource, and a mapping id that tells the form which
 * record property it fills. It also holds either a text value or an event, depending on the
 * constructor used. Text edits flow back through the watcher from getTextChangedListener, which
 * stores the whole text after every change. Subclasses add the data for comboboxes, multichoice,
 * attendees, recurrence and task dates.
 */
package com.melletix.k9.activity.exchange.form;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import com.melletix.k9.mail.exchange.calendar.Event;

import java.io.Serializable;

public class FormField implements Serializable{
	private FormFieldType mType;
	private int mLabelResource;
	protected String mStringValue;
	private int mMapping;
	private Event mEvent;
	/**
	 * This private field is only set here, so getContentType returns TYPE_CLASS_TEXT for every
	 * field.
	 */
	private int mContentType = InputType.TYPE_CLASS_TEXT;
	private static final long serialVersionUID = 1L;

	public FormField(int mapping, int labelResource, FormFieldType type, String stringValue) {
		super();
		mLabelResource = labelResource;
		mType = type;
		mStringValue = stringValue;
		mMapping = mapping;
	}
	
	/**
	 * Leaves the label at 0 and the text null.
	 */
	public FormField(int mapping, FormFieldType type, Event event) {
		super();
		mEvent = event;
		mType = type;
		mMapping = mapping;
	}

	public int getMapping() {
		return mMapping;
	}

	public int getLabelResource() {
		return mLabelResource;
	}

	public FormFieldType getType() {
		return mType;
	}

	public String getStringValue() {
		return mStringValue;
	}
	
	public void setValue(String value) {
		mStringValue = value;
	}

	/** The InputType class of the text this field holds. */
	public int getContentType() {
		return mContentType;
	}

	public Event getEvent() {
		return mEvent;
	}
	
	public TextWatcher getTextChangedListener(){
		// Each call returns a new watcher; only afterTextChanged acts, copying the full current
		// text into the field.
		return new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mStringValue = s.toString();
			}
		};
	}
	
	@Override
	public String toString() {
		// Returns "" whatever the field holds.
		return "";
	}

}
