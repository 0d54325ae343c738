package pl.meldetro.securemail.profeatures;

/**
 * Features sold (or unlocked) on top of the free application.
 */
public enum ProFeature {
    /** More than two accounts. */
    UNLIMITED_ACCOUNTS
}
