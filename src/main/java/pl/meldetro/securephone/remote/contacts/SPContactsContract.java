package pl.meldetro.securephone.remote.contacts;

/**
 * Names of the key store side's contact data.
 */
public final class SPContactsContract {

    public static final class SPContact {

        public enum ContactType {
            SECURE_CONTACT
        }
    }
}
