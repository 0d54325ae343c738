package pl.meldetro.securephone.migration;

/**
 * Where moving the key store to the Secure Phone application stands, as getMigrationStatus finds
 * it.
 */
public enum MigrationUtils$MigrationStatus {
    /** Secure Phone is installed and logged in: the data was moved */
    PERFORMED,
    /** Secure Phone is installed but not logged in: the move is still to be made */
    NOT_PERFORMED,
    /** There is nothing to move, or the state could not be read */
    NOTHING_TO_DO,
    /** There is something to move but Secure Phone is not installed */
    SP_NOT_INSTALLED
}
