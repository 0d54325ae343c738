package pl.meldetro.securephone.remote.service;

import java.util.Arrays;

public class CertIdSelector implements lib.org.bouncycastle.util.f {
	private byte[] certId;

	public CertIdSelector(byte[] certId) {
		this.certId = certId;
	}

	@Override
	public boolean a(Object obj) {
		if (obj instanceof lib.org.bouncycastle.cert.b) {
			lib.org.bouncycastle.cert.b cert = (lib.org.bouncycastle.cert.b) obj;
			byte[] ourId = getCertId(cert);
			return Arrays.equals(certId, ourId);
		}
		return false;
	}

	public static byte[] getCertId(lib.org.bouncycastle.cert.b certificate) {
		return CertIdMode.getDefault().getId(certificate);
	}
}
