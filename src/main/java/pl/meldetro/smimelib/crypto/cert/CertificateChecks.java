/*
 * Maps a status bit set from chain checking to one ValidationStatus by testing the bits in a fixed
 * order.
 */
package pl.meldetro.smimelib.crypto.cert;

import pl.meldetro.securephone.android.crypto.ocsp.ValidationStatus;

/**
 * Turns chain status bits (Rules) into the status a certificate icon shows.
 */
public class CertificateChecks {

    public static ValidationStatus getValidationStatus(long status) {
        if (status == 0L) {
            return ValidationStatus.OK;
        }
        // The order decides ties: REVOKED with NO_CHAIN shows REVOKED, and a value with none of
        // the three tested bits gives WARNING.
        if ((status & Rules.REVOKED) != 0L) {
            return ValidationStatus.REVOKED;
        }
        if ((status & Rules.NO_CHAIN) != 0L) {
            return ValidationStatus.UNKNOWN;
        }
        if ((status & Rules.NOT_VALID_NOW) != 0L) {
            return ValidationStatus.EXPIRED;
        }
        return ValidationStatus.WARNING;
    }
}
