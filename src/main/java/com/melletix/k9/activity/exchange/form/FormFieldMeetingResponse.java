/*
 * Event-backed field with no label; adds nothing beyond FormField's event constructor.
 */
package com.melletix.k9.activity.exchange.form;

import com.melletix.k9.mail.exchange.calendar.Event;

public class FormFieldMeetingResponse extends FormField{
	
	public FormFieldMeetingResponse(int mapping, FormFieldType type,
			Event event) {
		super(mapping, type, event);
	}
}
