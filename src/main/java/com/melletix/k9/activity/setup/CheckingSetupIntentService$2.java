package com.melletix.k9.activity.setup;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;

/**
 * Wakes the waiting fetchAccountData. Either callback ends the wait.
 */
class CheckingSetupIntentService$2 extends MessagingListener {
    final CheckingSetupIntentService service;

    CheckingSetupIntentService$2(CheckingSetupIntentService checkingsetupintentservice) {
        service = checkingsetupintentservice;
    }

    @Override
    public void onFolderStatsUpdated(Account account, String s, int i, int j) {
        synchronized (service.fetchLock) {
            service.fetchLock.notify();
        }
    }

    @Override
    public void onFolderRenamed(Account account, String s, String s1) {
        synchronized (service.fetchLock) {
            service.fetchLock.notify();
        }
    }
}
