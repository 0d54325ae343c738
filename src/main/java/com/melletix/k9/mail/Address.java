package com.melletix.k9.mail;

import com.melletix.k9.mail.transport.AddressParser;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * An e-mail address with an optional display name (personal part).
 */
public class Address {
    private String mAddress;

    private String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    /**
     * An empty or blank personal part counts as none.
     */
    public Address(String address, String personal) {
        this.mAddress = address;
        if (personal != null) {
            personal = personal.trim();
            if (personal.length() == 0) {
                personal = null;
            }
        }
        this.mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public String getPersonal() {
        return mPersonal;
    }

    public void setPersonal(String personal) {
        this.mPersonal = personal;
    }

    /**
     * "Name <address>", the name quoted when it holds characters special in a header, or the bare
     * address when there is no name.
     */
    @Override
    public String toString() {
        if (mPersonal != null) {
            return quotePersonal(mPersonal) + " <" + mAddress + ">";
        }
        return mAddress;
    }

    /**
     * As {@link #toString()}, with a non-ASCII name written as RFC 2047 encoded words.
     */
    public String toEncodedString() {
        if (mPersonal != null) {
            return EncoderUtil.encodeAddressDisplayName(mPersonal) + " <" + mAddress + ">";
        }
        return mAddress;
    }

    private static String quotePersonal(String personal) {
        for (int i = 0; i < personal.length(); i++) {
            if ("()<>[]:;@\\,.\"".indexOf(personal.charAt(i)) >= 0) {
                return "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
        }
        return personal;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address other = (Address) o;
        return mAddress == null ? other.mAddress == null : mAddress.equalsIgnoreCase(other.mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.toLowerCase(java.util.Locale.US).hashCode();
    }

    /**
     * The addresses as a header value: "a, b". Null for null or none.
     */
    public static String toString(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /**
     * As {@link #toString(Address[])}, names as encoded words where needed.
     */
    public static String toEncodedString(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toEncodedString());
        }
        return sb.toString();
    }

    /**
     * The form in which addresses are stored: the header form, read back by {@link #unpack(String)}.
     */
    public static String pack(Address[] addresses) {
        return toString(addresses);
    }

    public static Address[] unpack(String packed) {
        return AddressParser.parse(packed);
    }
}
