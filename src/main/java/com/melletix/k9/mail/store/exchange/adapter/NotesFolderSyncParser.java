/*
 * Adapts the folder-sync walk to a notes store, keeping the sync key in that store and accepting
 * only folders of types 10 and 17. Each accepted folder is built as a notes folder that receives
 * the store explicitly through its constructor.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.store.exchange.EasNotesStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class NotesFolderSyncParser extends FolderSyncParser {

    private EasNotesStore store;

    public NotesFolderSyncParser(InputStream in, EasNotesStore store, List<Folder> folders) throws IOException {
        super(in, folders);
        this.store = store;
        folderTypes = Arrays.asList(10, 17);
    }

    @Override
    protected String getStoreSyncKey() {
        return store.getStoreSyncKey();
    }

    @Override
    protected void setStoreSyncKey(String syncKey) {
        store.setStoreSyncKey(syncKey);
    }

    @Override
    protected EasAbstractFolder createFolder(String serverId, String name, int type) {
        return new EasNotesStore.EasNotesFolder(store, serverId, name, type);
    }
}
