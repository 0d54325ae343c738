package pl.meldetro.securephone.android.crypto.ocsp;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Told the status a certificate check found.
 */
public interface OnCertificateValidationStatusChangeListener {
    void onValidationStatusChanged(X509CertificateHolder certificate, ValidationStatus status);
}
