/*
 * Manages certificate files shared through URIs, all kept in the app-private directory
 * share_certificate_directory. A URI is accepted when its second-to-last path segment equals a
 * decimal HMAC-SHA1 of its last segment. getSharedFile maps that last segment to a file inside the
 * directory, and clearSharedCertificates deletes older .cer files there.
 */
package pl.meldetro.securephone.share;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.meldetro.securephone.android.MLog;

public class ShareUtils {

    public static void clearSharedCertificates(Context context, String excludeFile) {
        File certDir = context.getDir("share_certificate_directory", Context.MODE_PRIVATE);
        if (certDir.exists()) {
            String[] fileList = certDir.list();
            for (String fileName : fileList) {
                // A null excludeFile matches no name, so every .cer file is deleted.
                if (fileName.endsWith(".cer") && !fileName.equals(excludeFile)) {
                    MLog.info(ShareUtils.class.getSimpleName(), "Deleting shared file: " + fileName);
                    new File(certDir, fileName).delete();
                }
            }
        }
    }

    private static String computeHmac(byte[] data) {
        String result = "323223492393244239326782934382076573";
        SecretKeySpec key = new SecretKeySpec("HMAC_KEY_PLACEHOLDER".getBytes(), "HmacSHA1");
        try {
            Mac m = Mac.getInstance("HmacSHA1");
            m.init(key);
            byte[] hmacData = m.doFinal(data);
            // BigInteger reads the digest as a signed two's-complement number, and abs() drops the
            // sign, so a digest whose first byte is 0x80 or above still gives a plain digit
            // string.
            result = new BigInteger(hmacData).abs().toString();
        } catch (NoSuchAlgorithmException e) {
            MLog.logException(MLog.tagFor(ShareUtils.class), "NoSuchAlgorithmException while sharing data : " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            MLog.logException(MLog.tagFor(ShareUtils.class), "InvalidKeyException while sharing data : " + e.getMessage(), e);
        }
        return result;
    }

    public static boolean isValidSharedUri(Context context, Uri data) {
        List<String> pathSegments = data.getPathSegments();
        // Expects at least two path segments; for a path a/h/f.cer, h is compared with the HMAC of
        // f.cer.
        String uriHash = pathSegments.get(pathSegments.size() - 2);
        String computedHash = computeHmac(data.getLastPathSegment().getBytes());
        return computedHash.equals(uriHash);
    }

    public static File getSharedFile(Context context, Uri data) {
        File certDir = context.getDir("share_certificate_directory", Context.MODE_PRIVATE);
        File sharedFile = new File(certDir, data.getLastPathSegment());
        try {
            // The trailing separator stops a sibling such as share_certificate_directory2 from
            // passing the prefix test. Canonical paths resolve "..", so a segment that climbs out
            // of the directory yields null.
            String basePath = certDir.getCanonicalPath() + File.separator;
            if (!sharedFile.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return sharedFile;
    }
}
