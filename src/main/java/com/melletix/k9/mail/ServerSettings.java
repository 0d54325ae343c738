package com.melletix.k9.mail;

/**
 * Where and as whom a store or transport connects, as decoded from its URI.
 */
public class ServerSettings {
    /**
     * The kind of server, as the URI scheme names it ("imap", "eas", ...).
     */
    public final String type;

    public final String host;

    /**
     * -1 when the URI names none.
     */
    public final int port;

    public final String username;

    public final String password;

    public ServerSettings(String type, String host, int port, String username, String password) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
