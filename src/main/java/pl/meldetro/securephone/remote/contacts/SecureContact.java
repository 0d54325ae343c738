/*
 * Immutable value for one secure profile: two ids tie it to its contact and raw contact, and three
 * flags plus the type carry its settings. Nothing is checked on construction, so any field may be
 * null as given.
 */
package pl.meldetro.securephone.remote.contacts;

/**
 * One secure profile row of a contact: the address and alias it is reached under and its
 * security settings.
 */
public class SecureContact {
    public final long contactId;
    public final long rawContactId;
    /**
     * Held as a string here, while ContactWrapper keeps its photo as a Uri.
     */
    public final String photoUri;
    public final String displayName;
    public final String email;
    public final String alias;
    public final boolean popChallengeEnabled;
    public final boolean geolocationRequired;
    public final boolean encryptionEnabled;
    /**
     * SECURE_CONTACT is the only ContactType value.
     */
    public final SPContactsContract.SPContact.ContactType type;

    public SecureContact(long contactId, long rawContactId, String photoUri, String displayName, String email,
                         String alias, boolean popChallengeEnabled, boolean geolocationRequired,
                         boolean encryptionEnabled, SPContactsContract.SPContact.ContactType type) {
        this.contactId = contactId;
        this.rawContactId = rawContactId;
        this.photoUri = photoUri;
        this.displayName = displayName;
        this.email = email;
        this.alias = alias;
        this.popChallengeEnabled = popChallengeEnabled;
        this.geolocationRequired = geolocationRequired;
        this.encryptionEnabled = encryptionEnabled;
        this.type = type;
    }
}
