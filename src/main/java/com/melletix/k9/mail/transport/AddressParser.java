package com.melletix.k9.mail.transport;

import com.melletix.k9.mail.Address;

import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.field.address.LenientAddressParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RFC 5322 address list (as in To or From), with encoded-word names and groups.
 */
public class AddressParser {

    /**
     * The addresses of the list; members of groups are listed in their place. An entry without an
     * address is skipped. Null or blank text gives an empty array.
     */
    public static Address[] parse(String addressList) {
        List<Address> addresses = new ArrayList<Address>();
        if (addressList != null && addressList.trim().length() > 0) {
            AddressList list = LenientAddressParser.DEFAULT.parseAddressList(addressList);
            MailboxList mailboxes = list.flatten();
            for (Mailbox mailbox : mailboxes) {
                String address = mailbox.getAddress();
                if (address != null && address.length() > 0 && !address.equals("@")) {
                    addresses.add(new Address(address, mailbox.getName()));
                }
            }
        }
        return addresses.toArray(new Address[0]);
    }
}
