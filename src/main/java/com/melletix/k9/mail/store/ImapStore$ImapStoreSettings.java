/*
 * Holds the parts decoded from an IMAP store URI, adding the connection security mode,
 * authentication type and folder path prefix to the common server settings, with the protocol
 * fixed to "imap".
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.mail.ServerSettings;

/**
 * The settings of an IMAP store URI (see ImapStore.decodeUri).
 */
public class ImapStore$ImapStoreSettings extends ServerSettings {
    /** "PLAIN", "CRAM_MD5", ... */
    public final String authenticationType;
    /** One of ImapStore.CONNECTION_SECURITY_*. */
    public final int connectionSecurity;
    /**
     * Path of the URI without its leading slash, or null when the path is empty or just a slash.
     */
    public final String pathPrefix;

    public ImapStore$ImapStoreSettings(String host, int port, int connectionSecurity, String authenticationType,
            String username, String password, String pathPrefix) {
        super("imap", host, port, username, password);
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.pathPrefix = pathPrefix;
    }
}
