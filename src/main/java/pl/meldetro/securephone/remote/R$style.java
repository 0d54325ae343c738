/*
 * Holds a single int constant named for a style resource.
 */
package pl.meldetro.securephone.remote;

public final class R$style {
	public static final int CertView = 2131558498;
}
