/*
 * Runnable that calls manager.syncAllFolders with its account and listener fields, which must be
 * set before it runs; a MessagingException is only printed.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mail.MessagingException;

class SyncAllFoldersTask implements Runnable {
    Account account;
    ActionsListener listener;
    CommandManager manager;

    @Override
    public void run() {
        try {
            manager.syncAllFolders(account, listener);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
}
