package com.melletix.k9.activity.messagelist;

import android.content.Context;
import android.widget.TextView;

import com.melletix.k9.mail.Address;

/**
 * Writes the names shown for a row's correspondents: each address's name, or the address itself
 * where it has none.
 */
class MessageListFriendlyNameLoader {

    private static final MessageListFriendlyNameLoader instance = new MessageListFriendlyNameLoader();

    static MessageListFriendlyNameLoader getInstance() {
        return instance;
    }

    void loadFriendlyNames(Context context, TextView view, Address[] addresses) {
        StringBuilder names = new StringBuilder();
        if (addresses != null) {
            for (Address address : addresses) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(address.getPersonal() != null ? address.getPersonal() : address.getAddress());
            }
        }
        view.setText(names.toString());
    }
}
