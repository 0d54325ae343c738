package pl.meldetro.contrib.k9.view;

/**
 * The S/MIME protection a message list row shows.
 */
public enum MessageListItem$CryptoLvl {
    NONE, SIGNED, ENCRYPTED, SIGNED_ENCRYPTED
}
