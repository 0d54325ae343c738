/*
 * Holds a single int constant named for a layout resource.
 */
package pl.meldetro.securephone.remote;

public final class R$layout {
	public static final int message_view_certificate = 2130903286;
}
