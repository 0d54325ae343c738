/*
 * Listener for the inbox sync in CheckingSetupIntentService: a folder stats update or a folder
 * rename wakes the thread waiting on fetchLock, which then finishes setup.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;

class CheckingSetupIntentService$2 extends MessagingListener {
    final CheckingSetupIntentService service;

    CheckingSetupIntentService$2(CheckingSetupIntentService service) {
        this.service = service;
    }

    @Override
    public void onFolderStatsUpdated(Account account, String folderName, int unreadMessageCount, int flaggedMessageCount) {
        // notify needs the lock held; the waiting thread released it while waiting and takes it
        // back on waking.
        synchronized (service.fetchLock) {
            service.fetchLock.notify();
        }
    }

    @Override
    public void onFolderRenamed(Account account, String oldName, String newName) {
        synchronized (service.fetchLock) {
            service.fetchLock.notify();
        }
    }
}
