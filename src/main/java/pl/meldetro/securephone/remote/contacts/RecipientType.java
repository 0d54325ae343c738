package pl.meldetro.securephone.remote.contacts;

/**
 * Which recipient field contacts are picked for; sent to the picker as the ordinal.
 */
public enum RecipientType {
    TO, CC, BCC
}
