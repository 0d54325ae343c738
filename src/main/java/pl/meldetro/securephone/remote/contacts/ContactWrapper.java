/*
 * Groups a contact's id, name, photo and lookup key with the SecureContact and PhoneNumber lists
 * under it. IsStarredComparator orders such wrappers by the mutable starred flag.
 */
package pl.meldetro.securephone.remote.contacts;

import android.net.Uri;

import java.util.Comparator;
import java.util.List;

/**
 * A contact with its secure contacts and phone numbers.
 */
public class ContactWrapper {
    public final long contactId;
    public final String displayName;
    public final Uri photoUri;
    public final String lookupKey;
    public final List<SecureContact> secureContacts;
    public final List<PhoneNumber> phoneNumbers;
    /**
     * Not final and not set by the constructor: it is false until a caller sets it, and changing
     * it after a sort does not reorder anything.
     */
    public boolean starred;

    public ContactWrapper(long contactId, String displayName, Uri photoUri, String lookupKey,
                          List<SecureContact> secureContacts, List<PhoneNumber> phoneNumbers) {
        this.contactId = contactId;
        this.displayName = displayName;
        this.photoUri = photoUri;
        this.lookupKey = lookupKey;
        this.secureContacts = secureContacts;
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Starred contacts first; the order is otherwise kept.
     */
    public static class IsStarredComparator implements Comparator<ContactWrapper> {
        @Override
        public int compare(ContactWrapper a, ContactWrapper b) {
            // Arguments are swapped so that true sorts before false: with a starred and b not,
            // Boolean.compare(false, true) gives -1, so a comes first.
            return Boolean.compare(b.starred, a.starred);
        }
    }
}
