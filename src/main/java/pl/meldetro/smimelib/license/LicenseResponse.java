/*
 * Holds the result of parsing a license server response: the licenses, the server signature bytes,
 * the application name and the format version; only the signature is exposed.
 */
package pl.meldetro.smimelib.license;

import java.util.List;

/**
 * List of purchased licenses.
 */
public class LicenseResponse {
    private List<License> licenses;
    private byte[] signature;
    private String applicationName;
    private int formatVersion;

    public byte[] getSignature() {
        return signature;
    }

    public LicenseResponse(List<License> licenses, byte[] signature, String applicationName, int protocolVersion) {
        this.licenses = licenses;
        this.signature = signature;
        this.applicationName = applicationName;
        formatVersion = protocolVersion;
    }
}
