/*
 * Holds two int constants named for string resources.
 */
package pl.meldetro.securephone.remote;

public final class R$string {
	public static final int cert_view_ca = 2131296914;
	public static final int cert_view_self = 2131296915;
}
