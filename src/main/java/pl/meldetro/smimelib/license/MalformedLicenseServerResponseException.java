package pl.meldetro.smimelib.license;

/**
 * The licence server's answer is cut short or its fields do not fit together.
 */
public class MalformedLicenseServerResponseException extends InvalidLicenseServerResponseException {
}
