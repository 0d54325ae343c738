package pl.meldetro.smimelib.crypto.keystore;

/**
 * The outcome of checking slot protection entries: valid, or the first error found.
 */
public class ValidationReport {
    private final ValidationError error;

    public ValidationReport(ValidationError error) {
        this.error = error;
    }

    public boolean isValid() {
        return error == null;
    }

    public ValidationError getError() {
        return error;
    }
}
