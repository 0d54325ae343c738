/*
 * Holds only an attachment id, which starts at -1 and has no accessors.
 */
package com.melletix.k9.mail.store.exchange.data;

public class Attachment {
	
	private long attachmentId = -1;
}
