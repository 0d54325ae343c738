/*
 * Checks one password and its retyped copy against the shared rules.
 */
package pl.meldetro.smimelib.crypto.keystore;

import pl.meldetro.securephone.android.ViewIds;

/**
 * The password of a software slot, typed twice.
 */
public class SoftwareSlotProtectionParameters extends SlotProtectionParameters {
    private final String password;
    private final String retypedPassword;

    public SoftwareSlotProtectionParameters(String password, String retypedPassword) {
        this.password = password;
        this.retypedPassword = retypedPassword;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public ValidationReport validate() {
        // A password under 4 characters is reported on the password field; a mismatch is reported
        // on the retype field.
        return new ValidationReport(check(password, retypedPassword, ViewIds.certwizard_password,
                ViewIds.certwizard_retype_password, PASSWORD_TOO_SHORT, PASSWORDS_DIFFER));
    }
}
