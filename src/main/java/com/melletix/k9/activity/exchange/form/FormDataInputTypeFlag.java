package com.melletix.k9.activity.exchange.form;

/** The keyboard a form field asks for when it gets focus. */
public enum FormDataInputTypeFlag {
	PHONE_PAD, FULL_TYPE
}
