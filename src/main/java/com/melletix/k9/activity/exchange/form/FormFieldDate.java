/*
 * Text field under its own class; adds nothing to FormField.
 */
package com.melletix.k9.activity.exchange.form;

public class FormFieldDate extends FormField{
	public FormFieldDate(int mapping, int labelResource, FormFieldType type, String stringValue) {
		super(mapping, labelResource, type, stringValue);
	}
}
