package pl.meldetro.securephone.inapp;

import pl.meldetro.securemail.R;

/**
 * Outcome of activating a licence (by code or by purchase), with the message shown for it.
 */
public enum ActivationResult {
    OK(R.string.license_activation_ok),
    OK_PROLONGATION(R.string.license_activation_ok_prolongation),
    ERR_EMPTY_CODE(R.string.license_activation_err_empty_code),
    ERR_REFUSED(R.string.license_activation_err_refused),
    ERR_CONNECTION(R.string.license_activation_err_connection),
    ERR_UNSUPPORTED_PRODUCT(R.string.license_activation_err_unsupported_product),
    ERR_UNKNOWN(R.string.license_activation_err_unknown);

    public final int messageResId;

    ActivationResult(int messageResId) {
        this.messageResId = messageResId;
    }

    public boolean isOk() {
        return this == OK || this == OK_PROLONGATION;
    }
}
