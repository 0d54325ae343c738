/*
 * Reads the device contacts provider for data rows of one custom MIME type and assembles them into
 * contact objects. getContactWrappers drives the main path. First getSecureRawContactIds finds the
 * raw contacts holding such rows, and getContactIdForRawContact maps each one to its aggregate
 * contact. Then getContactWrapper combines getSecureContacts, getPhoneNumbers and a row from the
 * Contacts table. Every cursor is closed in a finally block. A failing query is logged and gives
 * what was collected so far, -1 or null, instead of an exception. The only shared state is the two
 * constant projections.
 */
package pl.meldetro.securephone.remote.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.meldetro.securephone.android.MLog;

public class SecureContactsProviderHelper {

    /**
     * Column set for API 10 and below, where the PHOTO_URI column does not exist. Columns are
     * later looked up by name, so their order here does not matter.
     */
    private static final String[] basicProjection = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA5};

    /**
     * The same columns plus PHOTO_URI, used above API 10.
     */
    private static final String[] extendedProjection = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA5,
            ContactsContract.Contacts.PHOTO_URI};


    /**
     * Gets all secure contacts' RawContact ids.
     * @param context context for {@see ContentResolver}
     * @return list of ids of all secure contacts RawContacts
     */
    public static List<Long> getSecureRawContactIds(Context context) {
        // A set drops repeated ids when one raw contact has several matching rows, so the returned
        // list has no defined order.
        Set<Long> res = new HashSet<Long>();
        String mimeType = "vnd.android.cursor.item/vnd.pl.meldetro.securephone.profile";
        String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
        // Only rows of the custom MIME type with a non-null DATA4 count. The MIME type is bound as
        // a selection argument, not spliced into the SQL.
        String selectionClause = ContactsContract.Data.MIMETYPE + " = ? and " +
                ContactsContract.Data.DATA4 + " is not null";
        String[] selectionArgs = new String[]{mimeType};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs, null);
            // A null cursor throws here and is handled by the catch, which gives an empty list.
            while (c.moveToNext()) {
                res.add(c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)));
            }
        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell a failed query from one with no
            // matches.
            MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                    "Exception while performing query", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ArrayList<Long>(res);
    }

    /**
     * Gets list of RawContacts' ids for the Contact with specified id.
     * @param context context for {@see ContentResolver}
     * @param contactId id of the contact which RawContacts' ids to get
     * @return list of RawContacts' ids for a contact
     */
    public static List<Long> getRawContactIds(Context context, long contactId) {
        Set<Long> res = new HashSet<Long>();
        String[] projection = new String[]{ContactsContract.RawContacts._ID};
        // Matches every raw contact aggregated into the contact, whatever its data.
        // getSecureContacts filters for the custom MIME type afterwards.
        String selectionClause = ContactsContract.RawContacts.CONTACT_ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs, null);
            while (c.moveToNext()) {
                res.add(c.getLong(c.getColumnIndex(ContactsContract.RawContacts._ID)));
            }
        } catch (Exception e) {
            MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                    "Exception while performing query", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new ArrayList<Long>(res);
    }

    /**
     * Gets SecureContacts for a specified Contact. There may be more than one SecureContact
     * for a Contact.
     * @param context context for {@see ContentResolver}
     * @param contactId id of the contact which SecureContacts' to get
     * @return List of SecureContacts for a contact
     */
    public static List<SecureContact> getSecureContacts(Context context, long contactId) {
        // One Data query follows per raw contact, so the cost grows with the number of raw
        // contacts aggregated into the contact.
        List<Long> rawContactIds = getRawContactIds(context, contactId);
        List<SecureContact> secureContacts = new ArrayList<SecureContact>();
        // This flag and the projection choice below use the same test, so PHOTO_URI is read only
        // when it was requested.
        boolean isPhotoUriSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
        String[] projection = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ?
                extendedProjection : basicProjection;

        // A failing query for one raw contact is logged and the loop goes on to the next, so the
        // result can be partial.
        for (Long rawContactId : rawContactIds) {
            String mimeType = "vnd.android.cursor.item/vnd.pl.meldetro.securephone.profile";
            String selectionClause = ContactsContract.Data.MIMETYPE + " = ? and " +
                    ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
            String[] selectionArgs = new String[]{mimeType, String.valueOf(rawContactId)};
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        projection,
                        selectionClause,
                        selectionArgs, null);
                while (c.moveToNext()) {
                    // Unlike getSecureRawContactIds, which requires DATA4, this path keeps rows by
                    // a non-null DATA1.
                    String email = c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
                    // check if it is a secure contact
                    if (email != null) {
                        String photoUri = null;
                        if (isPhotoUriSupported) {
                            photoUri = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                        }
                        String displayName = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        String alias = c.getString(c.getColumnIndex(ContactsContract.Data.DATA4));
                        // Each of the three flags is true only when the stored value is exactly 1;
                        // for example, 0 or 2 gives false.
                        boolean isPOPChallengeEnabled = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA7)) == 1;
                        boolean hasgeolocationRequirements = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA8)) == 1;
                        boolean encryptionEnabled = c.getInt(c.getColumnIndex(ContactsContract.Data.DATA5)) == 1;
                        // contactId is the caller's argument, not a value read from the row.
                        SecureContact sc = new SecureContact(contactId, rawContactId, photoUri,
                                displayName, email, alias, isPOPChallengeEnabled,
                                hasgeolocationRequirements, encryptionEnabled, SPContactsContract.SPContact.ContactType.SECURE_CONTACT);
                        secureContacts.add(sc);
                    }
                }
            } catch (Exception e) {
                MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                        "Exception while performing query", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return secureContacts;
    }

    /**
     * Gets the contactId for a specified RawContact.
     * @param context context for {@see ContentResolver}
     * @param rawContactId id of the RawContact which contscId is requested
     * @return Id of corresponding contact, or -1 if not found
     */
    public static Long getContactIdForRawContact(Context context, long rawContactId) {
        String[] projection = new String[]{ContactsContract.RawContacts.CONTACT_ID};
        String selectionClause = ContactsContract.RawContacts._ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(rawContactId)};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    selectionClause,
                    selectionArgs, null);
            // Only the first row is used, since _ID is the RawContacts key. The return still runs
            // the finally block, so the cursor is closed.
            if (c.moveToNext()) {
                return c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            } else {
                // -1 marks a raw contact id with no matching row.
                return -1L;
            }
        } catch (Exception e) {
            MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                    "Exception while performing query", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached only when the query threw, so errors and misses both give -1.
        return -1L;
    }

    /**
     * Gets all Contacts ids that have SecureContacts.
     * @param context context for {@see ContentResolver}
     * @return list of Contacts ids that have secure contacts
     */
    public static List<Long> getContactIds(Context context) {
        List<Long> rawContactIds = getSecureRawContactIds(context);
        Set<Long> res = new HashSet<Long>();
        for (Long rawContactId : rawContactIds) {
            // One extra query per raw contact. A -1 result goes into the set like any other id, at
            // most once.
            res.add(getContactIdForRawContact(context, rawContactId));
        }
        // The set merges raw contacts of one contact: raw ids 5 and 9 both mapping to contact 3
        // give [3].
        return new ArrayList<Long>(res);
    }

    /**
     * Gets all PhoneNumbers of a specified Contact.
     * @param context context for {@see ContentResolver}
     * @param contactId id of the Contact for which PhoneNumbers to get
     * @return List of PhoneNumbers of a specified Contact
     */
    public static List<PhoneNumber> getPhoneNumbers(Context context, long contactId) {
        List<PhoneNumber> result = new ArrayList<PhoneNumber>();
        // Filters phone rows by the aggregate contact id, so numbers from all of the contact's raw
        // contacts are returned, not only the secure ones.
        String selectionClause = ContactsContract.Data.CONTACT_ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        Cursor c = null;
        try {
            c = queryPhoneData(context, selectionClause, selectionArgs);
            while (c.moveToNext()) {
                String value = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                // The flag is true only for a stored 1.
                boolean isPrimary = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1;
                PhoneNumber phoneNumber = new PhoneNumber(value, type, label, isPrimary);
                result.add(phoneNumber);
            }
        } catch (Exception e) {
            MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                    "Exception while performing query", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns an open cursor that the caller must close, as getPhoneNumbers does in its finally
     * block.
     */
    private static Cursor queryPhoneData(Context context, String selectionClause, String[] selectionArgs) {
        String[] phoneProjection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        return context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection,
                selectionClause,
                selectionArgs, sortOrder);
    }

    /**
     * Gets list of all ContactWrappers with min one SecureContact
     * @param context context for {@see ContentResolver}
     * @return list of ContactWrappers with min one SecureContact
     */
    public static List<ContactWrapper> getContactWrappers(Context context) {
        List<ContactWrapper> res = new ArrayList<ContactWrapper>();
        List<Long> contactIds = getContactIds(context);
        for (Long contactId : contactIds) {
            ContactWrapper contactWrapper = getContactWrapper(context, contactId);
            // Null means the id had no secure contacts, no Contacts row, or a failed query, and
            // such ids are skipped. A -1 from getContactIds ends here because getRawContactIds
            // finds nothing for it.
            if (contactWrapper != null) {
                res.add(contactWrapper);
            }
        }
        // Collections.sort is stable, so wrappers the comparator ranks equal keep the order of the
        // id list, which comes from a HashSet.
        Collections.sort(res, new ContactWrapper.IsStarredComparator());
        return res;
    }

    /**
     * Gets ContactWrapper for a specified contact with min one SecureContact
     * @param context context for {@see ContentResolver}
     * @param contactId id of the Contact for which ContactWrapper to get
     * @return ContactWrapper of a Contact with min one secure contact
     */
    public static ContactWrapper getContactWrapper(Context context, long contactId) {
        ContactWrapper contactWrapper = null;
        // Both lists are built before the size check below, but the phone numbers are used only
        // when secure contacts exist.
        List<SecureContact> secureContacts = getSecureContacts(context, contactId);
        List<PhoneNumber> phoneNumbers = getPhoneNumbers(context, contactId);
        // display a contact only if it can be displayed in securephone
        if (secureContacts.size() > 0) {
            Cursor c = null;
            String[] regularProjection = new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY};
            String[] extendedProjection = new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI,
                    ContactsContract.Contacts.LOOKUP_KEY};
            String selectionClause = ContactsContract.Contacts._ID + " = ? ";
            String[] selectionArgs = new String[]{String.valueOf(contactId)};
            // Same API test as getSecureContacts: PHOTO_URI is in the projection, and is read,
            // only above API 10.
            String[] projection = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? extendedProjection : regularProjection;
            try {
                c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        projection, selectionClause, selectionArgs, null);
                // Places the cursor before the first row, where a fresh cursor already is, so the
                // loop starts from the first row.
                c.moveToPosition(-1);
                // _ID is unique, so at most one row matches; if several came back, the last one
                // would win.
                while (c.moveToNext()) {
                    String displayName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photoUri = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        photoUri = c.getString(c.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    }
                    // Stays null on API 10 and below, and when the contact has no photo.
                    Uri photoImageUri = null;
                    if (photoUri != null) {
                        photoImageUri = Uri.parse(photoUri);
                    }
                    String lookupKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    contactWrapper = new ContactWrapper(contactId, displayName, photoImageUri, lookupKey, secureContacts, phoneNumbers);
                }
            } catch (Exception e) {
                MLog.error(MLog.tag(SecureContactsProviderHelper.class),
                        "Exception while performing query", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Null unless secure contacts exist and the Contacts query returned a row.
        return contactWrapper;
    }
}
