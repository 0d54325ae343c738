/*
 * Empty listener that only stores the contacts folder it was created for; it overrides nothing
 * from ActionsListener.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.controller.ActionsListener;

class EasContactsStore$EasContactsFolder$1 extends ActionsListener {
    final EasContactsStore$EasContactsFolder folder;

    EasContactsStore$EasContactsFolder$1(EasContactsStore$EasContactsFolder folder) {
        this.folder = folder;
    }
}
