package com.melletix.k9.helper;

import java.io.Serializable;

/**
 * One address in the contacts picker: a name with one email address, the photo URI of a device
 * contact (or null), whether it is selected, and whether it comes from this device (device
 * contacts and the address cache) rather than the Exchange account. Items are equal when their
 * names and addresses are.
 */
public class ContactItem implements Serializable {

    public final String displayName;
    public final String email;
    public final String photo;
    public boolean selected;
    public final boolean isSystem;

    public ContactItem(String displayName, String email, String photo, boolean selected, boolean isSystem) {
        this.displayName = displayName;
        this.email = email;
        this.photo = photo;
        this.selected = selected;
        this.isSystem = isSystem;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactItem)) {
            return false;
        }
        ContactItem other = (ContactItem) o;
        return String.valueOf(displayName).equals(String.valueOf(other.displayName))
                && String.valueOf(email).equals(String.valueOf(other.email));
    }

    @Override
    public int hashCode() {
        return String.valueOf(displayName).hashCode() * 31 + String.valueOf(email).hashCode();
    }
}
