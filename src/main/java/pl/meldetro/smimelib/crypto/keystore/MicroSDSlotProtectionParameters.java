/*
 * Checks the PIN before the PUK and reports only the first error.
 */
package pl.meldetro.smimelib.crypto.keystore;

import pl.meldetro.securephone.android.ViewIds;

/**
 * The PIN and PUK of a microSD card slot, each typed twice.
 */
public class MicroSDSlotProtectionParameters extends SlotProtectionParameters {
    private final String pin;
    private final String retypedPin;
    private final String puk;
    private final String retypedPuk;

    public MicroSDSlotProtectionParameters(String pin, String retypedPin, String puk, String retypedPuk) {
        this.pin = pin;
        this.retypedPin = retypedPin;
        this.puk = puk;
        this.retypedPuk = retypedPuk;
    }

    @Override
    public ValidationReport validate() {
        // The PUK uses the PIN messages; for example a PIN of "123" is under the minimum of 4 and
        // yields an error on the PIN field.
        ValidationError error = check(pin, retypedPin, ViewIds.certwizard_pin, ViewIds.certwizard_retype_pin,
                PIN_TOO_SHORT, PINS_DIFFER);
        // The PUK is checked only once the PIN has passed.
        if (error == null) {
            error = check(puk, retypedPuk, ViewIds.certwizard_puk, ViewIds.certwizard_retype_puk,
                    PIN_TOO_SHORT, PINS_DIFFER);
        }
        return new ValidationReport(error);
    }
}
