/*
 * Records when a Secure Phone contact was last contacted. The certificate's SHA-1 hash,
 * Base64-encoded, finds the raw contact whose profile data row stores that hash, and DATA6 of that
 * row is set to the current time. The public entry point swallows every exception and afterwards
 * notifies observers of the contacts data URI. Lookup and update are static synchronized, so they
 * share the class lock and run one thread at a time.
 */
package pl.meldetro.securemail.contacts;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import com.melletix.k9.MLog;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.bouncycastle.cert.X509CertificateHolder;
import pl.meldetro.securemail.SecurePhoneConstants;

public class ContactLastTimeUpdater {

    public static void updateLastContacted(Context context, X509CertificateHolder certificate) {
        try {
            applyLastContactedUpdate(context, certificate);
            // This still runs when no profile matched or the batch failed, because both cases are
            // only logged inside. Only a hashing or certificate-encoding exception skips it.
            context.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
        } catch (Exception e) {
            // ignore
        }
    }

    private static synchronized void applyLastContactedUpdate(Context context, X509CertificateHolder certificate) throws IOException, NoSuchAlgorithmException {
        long profileRawId = findRawContactId(certificate, context);
        // 0 means no match, because findRawContactId returns 0 for a null or empty cursor.
        if (profileRawId > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
            // The update is limited to this raw contact's Secure Phone profile rows, so other data
            // rows of the contact keep their DATA6.
            builder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? and " + ContactsContract.Data.MIMETYPE + " = '" + SecurePhoneConstants.SECURE_PHONE_CONTACT_TYPE + "'",
                    new String[]{String.valueOf(profileRawId)});
            // Stores the current time in epoch milliseconds.
            builder.withValue(ContactsContract.Data.DATA6, System.currentTimeMillis());
            operations.add(builder.build());

            try {
                MLog.debug(MLog.getTag(ContactLastTimeUpdater.class), "updating last time contacted value...");
                // A failing batch is logged rather than thrown, so the caller still sends its
                // change notification.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (Exception e) {
                MLog.error(MLog.getTag(ContactLastTimeUpdater.class), e.getMessage(), e);
            }
        } else {
            MLog.warn(MLog.getTag(ContactLastTimeUpdater.class), "profile not found");
        }
    }

    // Finds the raw contact of the Secure Phone profile whose data4 holds the Base64 SHA-1 hash of the certificate
    private static synchronized long findRawContactId(X509CertificateHolder certificate, Context context) throws IOException, NoSuchAlgorithmException {
        // SHA-1 is computed over the certificate's encoded form; getEncoded may throw IOException,
        // which propagates to the caller.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        String shaOfCrt = encodeBase64(md.digest(certificate.getEncoded()));

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                "mimetype = 'vnd.android.cursor.item/vnd.pl.meldetro.securephone.profile' AND data4 = ?",
                new String[]{shaOfCrt},
                null);

        long rawContactId = 0;
        if (cursor != null) {
            try {
                // If several rows share the hash, only the first row's raw contact is used.
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0);
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading the column throws.
                cursor.close();
            }
        }

        return rawContactId;
    }

    /**
     * Base64.DEFAULT ends its output with a newline. For example, a 20-byte SHA-1 digest encodes
     * to 28 characters plus that newline, and the stored data4 must match the same form.
     */
    private static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
