/*
 * Groups four int constants under view id names for lookup by field.
 */
package pl.meldetro.securephone.remote;

public final class R$id {
	public static final int smime_cert_email = 2131755821;
	public static final int smime_cert_ico = 2131755819;
	public static final int smime_cert_name = 2131755820;
	public static final int smime_issuer = 2131755822;
}
