package com.melletix.k9.controller;

import com.melletix.k9.Account;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the program keeps for each account beside its store and controllers (the attachment
 * downloads running for it), by account uuid.
 */
public class AccountServices {
    private final ConcurrentHashMap<String, AccountServices> accounts = new ConcurrentHashMap<String, AccountServices>();
    private final AttachmentDownloadingManager downloadingManager = new AttachmentDownloadingManager();

    public AccountServices forAccount(Account account) {
        return accounts.computeIfAbsent(account.getUuid(), uuid -> new AccountServices());
    }

    public AttachmentDownloadingManager getDownloadingManager() {
        return downloadingManager;
    }
}
