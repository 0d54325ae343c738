package pl.meldetro.smimelib.crypto.keystore;

/**
 * A slot that is already set up: nothing to enter, so nothing can be wrong.
 */
public class InitializedSlotProtectionParameters extends SlotProtectionParameters {

    @Override
    public ValidationReport validate() {
        return new ValidationReport(null);
    }
}
