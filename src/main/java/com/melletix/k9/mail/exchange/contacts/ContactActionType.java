/*
 * Kinds of action a contact row can offer the user.
 */
package com.melletix.k9.mail.exchange.contacts;

public enum ContactActionType {
	VOICE_CALL, SMS, EMAIL, ADVANCED;
}
