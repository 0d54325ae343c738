package pl.meldetro.smimelib.license;

/**
 * The licence server answered in a protocol this version does not know.
 */
public class UnknownLicenseServerResponseFormatException extends InvalidLicenseServerResponseException {
}
