/*
 * Fills a request parameter table with device details, a signed application certificate and an
 * encrypted activation code. Each method also adds the default-locale language under "lang".
 */
package pl.meldetro.smimelib.license;

import java.util.Hashtable;
import java.util.Locale;

import org.bouncycastle.crypto.CryptoException;

import pl.meldetro.smimelib.SmimeLibrary;

/**
 * Stores crypto and protocol parts of license request
 */
public class LicenseRequestParams {

    //               PUBLIC METHODS
    // =====================================================

    public static void putDeviceInfo(Hashtable<String, String> params, String imei, boolean useIdProtocol) {
        // The key is omitted, not set empty, when no IMEI is known.
        if (imei != null) {
            params.put("imei", imei);
        }

        if (useIdProtocol) {
            params.put("protocolId", ProtocolId.id.toString());
        }

        params.put("lang", Locale.getDefault().getLanguage());
    }

    public static void putSignedParamsFromString
            (Hashtable<String, String> params, byte[] certChain, String strToSign) {

        // Uses the platform default charset; the string must not be null.
        putSignedParams(params, certChain, strToSign.getBytes());
    }

    public static void putSignedParams(Hashtable<String, String> params, byte[] certChain, byte[] dataToSign) {
        // Both values are Base64 text: the repository's certificate, and its signature over
        // dataToSign made with certChain.
        params.put("applicationCertificate",
                new String(org.bouncycastle.util.encoders.Base64.encode(SmimeLibrary.getCertificateRepository().getCertificate())));
        params.put("signature",
                new String(org.bouncycastle.util.encoders.Base64.encode(SmimeLibrary.getCertificateRepository().sign(certChain, dataToSign))));
        params.put("lang", Locale.getDefault().getLanguage());
        // Hashtable rejects null values, so a null installation id throws here.
        params.put("installationId", SmimeLibrary.getLicenseController().getInstallationId());
    }

    public static String putActivationCode(Hashtable<String, String> params, String activationCode, String installationId) throws CryptoException {
        // Encrypts installationId followed by activationCode with the server public key; the same
        // Base64 text is stored and also returned to the caller.
        String activationCodeA = new String(org.bouncycastle.util.encoders.Base64.encode(LicenseResponseParser.encrypt(activationCode, installationId)));
        params.put("activationCode", activationCodeA);
        params.put("lang", Locale.getDefault().getLanguage());
        return activationCodeA;
    }

}
