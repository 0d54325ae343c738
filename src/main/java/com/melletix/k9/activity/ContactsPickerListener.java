package com.melletix.k9.activity;

import com.melletix.k9.helper.ContactItem;

/**
 * The contacts picker's selection, as its list pages and their rows see it.
 */
public interface ContactsPickerListener {

    void selectContact(ContactItem contact);

    void deselectContact(ContactItem contact);

    boolean isContactSelected(ContactItem contact);
}
