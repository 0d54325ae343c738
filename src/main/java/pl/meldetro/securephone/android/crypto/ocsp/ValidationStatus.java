package pl.meldetro.securephone.android.crypto.ocsp;

/**
 * What a certificate's check found, as the certificate icons show it.
 */
public enum ValidationStatus {
    OK, EXPIRED, REVOKED, UNKNOWN, VALIDATING, WARNING, NO_CERT
}
