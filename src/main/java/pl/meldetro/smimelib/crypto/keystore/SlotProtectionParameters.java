package pl.meldetro.smimelib.crypto.keystore;

import pl.meldetro.securemail.R;

/**
 * The secrets a slot is set up with, as the user typed them.
 */
public abstract class SlotProtectionParameters {
    static final int MIN_LENGTH = 4;

    public abstract ValidationReport validate();

    /**
     * Checks a secret and its retyped copy: not shorter than the minimum, and the same.
     */
    static ValidationError check(String secret, String retyped, int field, int retypedField,
                                 int tooShort, int differ) {
        if (secret == null || secret.length() < MIN_LENGTH) {
            return new ValidationError(field, tooShort);
        }
        if (!secret.equals(retyped)) {
            return new ValidationError(retypedField, differ);
        }
        return null;
    }

    static final int PASSWORD_TOO_SHORT = R.string.certificate_export_password_too_short;
    static final int PASSWORDS_DIFFER = R.string.certificate_export_password_differ;
    static final int PIN_TOO_SHORT = R.string.lock_screen_pin_too_short;
    static final int PINS_DIFFER = R.string.lock_screen_pins_dont_match;
}
