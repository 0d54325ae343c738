/*
 * Decodes and checks Base64 license server responses and builds a LicenseResponse from them, and
 * also RSA-encrypts activation codes for requests. parse reads the header, then each license
 * through parseLicense, then the server signature. Both methods add every consumed byte to the
 * shared parsedLength, and that prefix of the decoded bytes is then checked by verifySignature
 * against the trailing verification signature. Because parsedLength is static, parse is
 * synchronized, and parseLicense must only run inside it.
 */
package pl.meldetro.smimelib.license;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.inapp.Distributor;
import pl.meldetro.securephone.inapp.LicenseProduct;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.util.StreamReader;

public class LicenseResponseParser {
    // response:
    // [2b protocol id][8b issue date][1b app name length][*b app name][1b format version]
    // [1b license count][[1b info][8b expiration date ms]
    // [2b sku length][*b sku][2b app code length][*b app code]]...[2b signature length][*b signature]
    // [2b verification signature length][*b verification signature]

    static int parsedLength; // length of parsed content (required for signature verification)

    public static synchronized LicenseResponse parse(byte[] data)
            throws InvalidLicenseServerResponseException {
        // Reset first, because the count survives from the previous parse.
        parsedLength = 0;
        List<License> licenses = new ArrayList<License>();
        byte[] signature = null;
        String applicationName = null;
        byte[] appNameArray;
        byte formatVersion;

        // Decode response
        byte[] responseDecoded = org.bouncycastle.util.encoders.Base64.decode(data);
        ByteArrayInputStream ibais = new ByteArrayInputStream(responseDecoded);
        DataInputStream in = new DataInputStream(ibais);

        try {
            // Check protocol id
            short protocolId = in.readShort();
            parsedLength += 2;
            if (protocolId != ProtocolId.id.shortValue()) {
                // Any other protocol id rejects the whole response before anything more is read.
                throw new UnknownLicenseServerResponseFormatException();
            } else {
                long issueDate = in.readLong();
                parsedLength += 8;

                // Read application name
                byte length = in.readByte();
                parsedLength += 1;
                appNameArray = StreamReader.readBytes(in, length);
                parsedLength += length;

                // Read response format version
                formatVersion = in.readByte();
                parsedLength++;

                // Read licenses content
                byte count = in.readByte();
                parsedLength++;
                // count is a signed byte, so at most 127 licenses are read.
                for (int i = 0; i < count; i++) {
                    licenses.add(parseLicense(in, issueDate));
                }

                // Get signature
                short signatureLength = in.readShort();
                parsedLength += 2;
                if (signatureLength > 0) {
                    signature = StreamReader.readBytes(in, signatureLength);
                    parsedLength += signatureLength;
                }

                // Read verification signature
                int signedContentLength = in.readShort();
                byte[] signedContent = StreamReader.readBytes(in, signedContentLength);

                // Trailing bytes after the verification signature make the response malformed.
                if (in.available() > 0) {
                    throw new MalformedLicenseServerResponseException();
                }

                // Verify signature
                byte[] signedData = new byte[parsedLength];
                System.arraycopy(responseDecoded, 0, signedData, 0, parsedLength);
                if (!verifySignature(signedData, signedContent)) {
                    throw new MalformedLicenseServerResponseException();
                }
            }
        } catch (IOException e) {
            throw new MalformedLicenseServerResponseException();
        }
        // With an empty name, the application name stays null.
        String appName1 = applicationName;
        if (appNameArray.length > 0) {
            appName1 = new String(appNameArray);
        }
        return new LicenseResponse(licenses, signature, appName1, formatVersion);
    }

    /**
     * Reads one license record and returns it with the VOUCHER distributor. The stored product sku
     * comes from the legacy app code, while the sku read from the stream only has to match the
     * library's provider id or version name.
     */
    private static License parseLicense(DataInputStream in, long issueDate) throws MalformedLicenseServerResponseException, IOException {
        byte info = in.readByte();
        parsedLength++;
        boolean valid = true;
        long expirationDate = in.readLong();
        parsedLength += 8;
        short skuSize = in.readShort();
        parsedLength += 2;
        byte[] skuBytes = StreamReader.readBytes(in, skuSize);
        parsedLength += skuSize;
        short appCodeSize = in.readShort();
        parsedLength += 2;
        byte[] appCode = StreamReader.readBytes(in, appCodeSize);
        parsedLength += appCodeSize;

        if (skuBytes == null) {
            throw new MalformedLicenseServerResponseException();
        }

        String sku = new String(skuBytes);
        if (!(sku.equals(SmimeLibrary.getProviderId()) || sku.equals(SmimeLibrary.getVersionName()))) {
            throw new MalformedLicenseServerResponseException();
        }

        // The info byte must be exactly 1 (valid) or 0 (invalid); any other value is malformed.
        if (info == 1) {
            valid = true;
        } else if (info == 0) {
            valid = false;
        } else {
            throw new MalformedLicenseServerResponseException();
        }

        Date expiration = expirationDate == 0 ? null : new Date(expirationDate);
        // A zero expiration means no expiration date; a zero issue date makes the start now.
        Date startDate = issueDate == 0 ? new Date() : new Date(issueDate);

        String appCodef = new String(appCode);
        LicenseProduct sku1 = LicenseProduct.forLegacyAppCode(appCodef);
        return new License(valid, expiration, startDate, sku1.getProductSku(), Distributor.VOUCHER);
    }

    /**
     * Returns verification status of the signature over the given content.
     */
    public static boolean verifySignature(byte[] signedContent, byte[] signature) {
        // Returns false, after logging when MLog is enabled, if the verifier cannot be built or
        // fed; otherwise it returns the verifier's result over the whole content.
        boolean verified = false;

        // Create verifier
        org.bouncycastle.operator.ContentVerifier verifier;
        try {
            verifier = new BcRSAContentVerifierProviderBuilder(new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder()).build(createPublicKey())
                    .get(new org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder().find(""));
        } catch (OperatorCreationException e) {
            if (MLog.enabled) {
                MLog.log(MLog.tagFor(LicenseResponseParser.class), "Finding verifier failed: " + e.getMessage());
            }
            return verified;
        }

        // Write signed data to verifier
        try {
            OutputStream out = verifier.getOutputStream();
            out.write(signedContent);
            out.close();
        } catch (IOException e) {
            if (MLog.enabled) {
                MLog.log(MLog.tagFor(LicenseResponseParser.class), "Writing signed data to verifier outputStream failed: " + e.getMessage());
            }
            return verified;
        }

        // Verify
        verified = verifier.verify(signature);

        return verified;
    }

    /**
     * Joins installationId then activationCode into one block encrypted with PKCS#1 v1.5 padding
     * under the key from createPublicKey, so the joined bytes must fit in a single RSA block.
     */
    public static byte[] encrypt(String activationCode, String installationId) throws CryptoException {
        byte[] content = installationId.concat(activationCode).getBytes();
        RSAKeyParameters pub = createPublicKey();

        org.bouncycastle.crypto.encodings.PKCS1Encoding engine = new org.bouncycastle.crypto.encodings.PKCS1Encoding(new org.bouncycastle.crypto.engines.RSAEngine());
        engine.init(true, pub); // initialize engine for encryption
        byte[] result = engine.processBlock(content, 0, content.length);
 // encrypt

        return result;
    }

    /**
     * Used by both verifySignature and encrypt; the false flag marks the key as public.
     */
    private static RSAKeyParameters createPublicKey()
    {
        byte [] modArray = new byte[] {
        };
        BigInteger mod = new BigInteger(modArray);

        byte [] expArray = new byte[] {
        };
        BigInteger exp = new BigInteger(expArray);

        RSAKeyParameters pub = new RSAKeyParameters(false, mod, exp);
        return pub;
    }
}
