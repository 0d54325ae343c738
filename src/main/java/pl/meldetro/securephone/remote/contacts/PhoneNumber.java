package pl.meldetro.securephone.remote.contacts;

/**
 * A phone number of a contact, with its type and label as the contacts provider keeps them.
 */
public class PhoneNumber {
    public final String value;
    public final int type;
    public final String label;
    public final boolean primary;

    public PhoneNumber(String value, int type, String label, boolean primary) {
        this.value = value;
        this.type = type;
        this.label = label;
        this.primary = primary;
    }
}
