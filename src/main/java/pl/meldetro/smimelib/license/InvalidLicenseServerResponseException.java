package pl.meldetro.smimelib.license;

/**
 * The licence server's answer could not be used.
 */
public class InvalidLicenseServerResponseException extends Exception {

    public InvalidLicenseServerResponseException() {
    }

    public InvalidLicenseServerResponseException(String message) {
        super(message);
    }
}
