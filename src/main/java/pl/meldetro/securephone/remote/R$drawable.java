/*
 * Groups eight int constants under drawable names, so code can refer to these resource identifiers
 * by field rather than by literal.
 */
package pl.meldetro.securephone.remote;

public final class R$drawable {
	public static final int ic_message_view_cert_check = 2130838319;
	public static final int ic_message_view_cert_download = 2130838320;
	public static final int ic_message_view_cert_expired = 2130838321;
	public static final int ic_message_view_cert_nocert = 2130838322;
	public static final int ic_message_view_cert_ok = 2130838323;
	public static final int ic_message_view_cert_revoked = 2130838324;
	public static final int ic_message_view_cert_unknown = 2130838325;
	public static final int ic_message_view_cert_warning = 2130838326;
}
