/*
 * Listener for the test sends in CheckingSetupIntentService: a folder error or a finished send
 * wakes the thread waiting on sendLock.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessagingListener;

class CheckingSetupIntentService$1 extends MessagingListener {
    final CheckingSetupIntentService service;

    CheckingSetupIntentService$1(CheckingSetupIntentService service) {
        this.service = service;
    }

    @Override
    public void folderError(Account account, String folderName, final Exception e) {
        synchronized (service.sendLock) {
            // The exception is stored before notify, so the woken thread reads it as sendException
            // once it holds sendLock again.
            service.sendException = e;
            service.sendLock.notify();
        }
    }

    @Override
    public void sendFinished(Account account) {
        synchronized (service.sendLock) {
            service.sendLock.notify();
        }
    }
}
