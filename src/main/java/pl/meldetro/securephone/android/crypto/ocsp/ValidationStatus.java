/*
 * Ties each outcome of a certificate check to the drawable that pictures it, so screens can show
 * the status by calling getIcon on the constant.
 */
package pl.meldetro.securephone.android.crypto.ocsp;

import pl.meldetro.securemail.R;

/**
 * What a certificate's check found, as the certificate icons show it.
 */
public enum ValidationStatus {
    OK(R.drawable.ic_message_view_cert_ok),
    EXPIRED(R.drawable.ic_message_view_cert_expired),
    REVOKED(R.drawable.ic_message_view_cert_revoked),
    UNKNOWN(R.drawable.ic_message_view_cert_unknown),
    VALIDATING(R.drawable.ic_message_view_cert_check),
    WARNING(R.drawable.ic_message_view_cert_warning),
    NO_CERT(R.drawable.ic_message_view_cert_nocert);

    /**
     * Drawable resource id, fixed per constant when the enum is built.
     */
    private final int icon;

    ValidationStatus(int icon) {
        this.icon = icon;
    }

    public int getIcon() {
        return icon;
    }
}
