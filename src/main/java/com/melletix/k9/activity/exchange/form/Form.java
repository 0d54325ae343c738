/*
 * Serializable base for an editable form, so it can pass through a Bundle together with its
 * fields. It keeps an ordered list of fields, the last focused field and a keyboard mode.
 * Subclasses implement save() to write the field values into their record.
 */
package com.melletix.k9.activity.exchange.form;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Form implements Serializable{
	protected ArrayList<FormField> mFields;
	private static final long serialVersionUID = 1L;
	
	private FormField mLastFocused = null;

	/** The keyboard the focused field asks for. */
	private FormDataInputTypeFlag mKeyboardMode = FormDataInputTypeFlag.FULL_TYPE;

	public Form() {
		super();
		// getFields hands out this live list, so FormBuilder's build methods append to it directly
		// and callers see later changes.
		mFields = new ArrayList<FormField>();
	}

	public void add(FormField field) {
		mFields.add(field);
	}

	public ArrayList<FormField> getFields() {
		return mFields;
	}
	
	public void setLastFocused(FormField field) {
		mLastFocused = field;
	}
	
	public FormField getLastFocused(){
		return mLastFocused;
	}
	
	public void setKeyboardMode(FormDataInputTypeFlag keyboardMode) {
		mKeyboardMode = keyboardMode;
	}

	public abstract void save();
}
