package com.melletix.k9.remotecontrol;

/*
 * Implement this interface in order to get the accounts
 */
public interface K9AccountReceptor {

    /**
     * Either array may be null. Values are passed on exactly as found in the result bundle.
     */
    void onAccountsReceived(String[] uuids, String[] descriptions);

}
