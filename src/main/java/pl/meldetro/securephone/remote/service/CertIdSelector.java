/*
 * Bouncy Castle selector that matches a certificate holder whose identifier, computed with
 * CertIdMode's default mode, equals the stored bytes; any other object type never matches.
 */
package pl.meldetro.securephone.remote.service;

import java.util.Arrays;

public class CertIdSelector implements org.bouncycastle.util.Selector {
	private byte[] certId;

	public CertIdSelector(byte[] certId) {
		this.certId = certId;
	}

	@Override
	public boolean match(Object obj) {
		if (obj instanceof org.bouncycastle.cert.X509CertificateHolder) {
			org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) obj;
			byte[] ourId = getCertId(cert);
			// Arrays.equals compares contents byte by byte and counts two nulls as equal.
			return Arrays.equals(certId, ourId);
		}
		return false;
	}

	@Override
	public Object clone() {
		// The copy shares the same id array as this selector.
		return new CertIdSelector(certId);
	}

	public static byte[] getCertId(org.bouncycastle.cert.X509CertificateHolder certificate) {
		return CertIdMode.getDefault().getId(certificate);
	}
}
