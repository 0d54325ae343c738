/*
 * Carries one flag-only change for a server id. A null read or flagged value means the change did
 * not include that field.
 */
package com.melletix.k9.mail.store.exchange.adapter;

class EasEmailSyncParser$ServerChange {
    final EasEmailSyncParser parser;
    Boolean flagged;
    Boolean read;
    String serverId;

    EasEmailSyncParser$ServerChange(EasEmailSyncParser parser, String _serverId, Boolean _read, Boolean _flagged) {
        this.parser = parser;
        this.serverId = _serverId;
        this.read = _read;
        this.flagged = _flagged;
    }
}
