/*
 * Binds the shared folder-sync parsing to the contacts store. The sync key is read from and
 * written to that store, and each folder the base parser creates is an
 * EasContactsStore$EasContactsFolder tied to it. folderTypes is assigned only after the base
 * constructor returns.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore$EasContactsFolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ContactsFolderSyncParser extends FolderSyncParser {

    private EasContactsStore contactsStore;

    public ContactsFolderSyncParser(InputStream in, EasContactsStore contactsStore, List<Folder> folders) throws IOException {
        super(in, folders);
        this.contactsStore = contactsStore;
        // folder types handled by the contacts store
        folderTypes = Arrays.asList(9, 14);
    }

    @Override
    protected String getStoreSyncKey() {
        return contactsStore.getStoreSyncKey();
    }

    @Override
    protected void setStoreSyncKey(String key) {
        contactsStore.setStoreSyncKey(key);
    }

    @Override
    protected EasAbstractFolder createFolder(String serverId, String name, int folderType) {
        // requireNonNull makes a null store fail here with NullPointerException, rather than
        // producing a folder with no store behind it.
        return new EasContactsStore$EasContactsFolder(Objects.requireNonNull(contactsStore), serverId, name, folderType);
    }
}
