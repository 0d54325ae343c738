package pl.meldetro.securephone.share;

/**
 * What the accounts provider serves to other applications: one row per account, with its index
 * in the account list and its email address.
 */
public final class AccountsProviderContract {

    public static final String ID = "_id";
    public static final String EMAIL = "email";

    public static final String[] COLUMNS = { ID, EMAIL };

    private AccountsProviderContract() {
    }
}
