/*
 * Holds the Secure Phone package name and the MIME type of its profile rows in the contacts data
 * table.
 */
package pl.meldetro.securemail;

public final class SecurePhoneConstants {

	public static final String SECURE_PHONE_PACKAGE = "pl.meldetro.securephone";

	public static final String SECURE_PHONE_CONTACT_TYPE = "vnd.android.cursor.item/vnd.pl.meldetro.securephone.profile";
}
