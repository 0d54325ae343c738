/*
 * Gives two ways to derive a byte identifier from an X.509 certificate holder: the serial number's
 * bytes, or the SHA-1 digest of the whole encoded certificate. getDefault picks the digest mode,
 * and CertIdSelector uses that default.
 */
package pl.meldetro.securephone.remote.service;

import java.security.MessageDigest;

import pl.meldetro.securephone.android.AppLog;

enum CertIdMode {
	SERIAL_NUMBER {
		@Override
		public byte[] getId(org.bouncycastle.cert.X509CertificateHolder certificate) {
			return certificate.getSerialNumber().toByteArray();
		}
	},
	FINGERPRINT {
		@Override
		public byte[] getId(org.bouncycastle.cert.X509CertificateHolder certificate) {
			byte[] id = null;
			try {
				MessageDigest sha = MessageDigest.getInstance("SHA-1");
				// SHA-1 yields 20 bytes; if encoding or hashing fails, the error is logged and
				// null is returned instead.
				id = sha.digest(certificate.getEncoded());
			}
			catch (Exception e) {
				AppLog.error("CertIdSelector", "Failed to calculate SHA-1 hash: " + e.getMessage(), e);
			}
			return id;
		}
	};

	public abstract byte[] getId(org.bouncycastle.cert.X509CertificateHolder certificate);

	public static CertIdMode getDefault() {
		return FINGERPRINT;
	}
}
