/*
 * Single-choice field holding a list of strings and a selected index, with type fixed to
 * TEXT_COMBOBOX. Its text starts as the chosen string, and setSelectedIndex changes only the
 * index.
 */
package com.melletix.k9.activity.exchange.form;

import java.util.ArrayList;

public class FormFieldTextCombobox extends FormField{
	private ArrayList<String> mValues;
	private int mSelectedIndex;

	public FormFieldTextCombobox(int mapping, int labelResource, String selectedValue,
			ArrayList<String> values, int selectedIndex) {
		super(mapping, labelResource, FormFieldType.TEXT_COMBOBOX, selectedValue);
		mValues = values;
		mSelectedIndex = selectedIndex;
	}

	public ArrayList<String> getValues() {
		return mValues;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}
}
