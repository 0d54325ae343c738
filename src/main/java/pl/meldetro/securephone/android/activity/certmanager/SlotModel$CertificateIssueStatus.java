package pl.meldetro.securephone.android.activity.certmanager;

/**
 * Where the certificate of a slot stands with its issuer.
 */
public enum SlotModel$CertificateIssueStatus {
    STATUS_UNKNOWN
}
