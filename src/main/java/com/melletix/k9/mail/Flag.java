package com.melletix.k9.mail;

/**
 * Flags of a message. The plain ones match the IMAP system flags; X_ ones are local state, S_ ones
 * the S/MIME state of the message.
 */
public enum Flag {
    DELETED,
    SEEN,
    ANSWERED,
    FLAGGED,
    FORWARDED,

    /**
     * The message is gone; its row is only kept until it is removed.
     */
    X_DESTROYED,
    X_DOWNLOADED_FULL,
    X_DOWNLOADED_PARTIAL,
    /**
     * Only the change of the flags is to be sent, not the message.
     */
    X_DELTA_ONLY,
    X_FLAGGED_UNSET,
    X_SEEN_UNSET,

    S_SIGNED,
    S_ENCRYPTED_SIGNED,
    S_SIGNED_ENCRYPTED_SIGNED
}
