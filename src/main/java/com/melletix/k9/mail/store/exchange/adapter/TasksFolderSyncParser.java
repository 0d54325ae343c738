package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.store.exchange.EasTasksStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore$EasTasksFolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * FolderSync parser for the tasks store: keeps the tasks folders (types 7 and 15) and stores the
 * sync key on that store.
 */
public class TasksFolderSyncParser extends FolderSyncParser {

    private EasTasksStore tasksStore;

    public TasksFolderSyncParser(InputStream in, EasTasksStore tasksStore, List<Folder> folders) throws IOException {
        super(in, folders);
        this.tasksStore = tasksStore;
        folderTypes = Arrays.asList(7, 15);
    }

    @Override
    protected String getStoreSyncKey() {
        return tasksStore.getStoreSyncKey();
    }

    @Override
    protected void setStoreSyncKey(String key) {
        tasksStore.setStoreSyncKey(key);
    }

    @Override
    protected EasAbstractFolder createFolder(String serverId, String name, int folderType) {
        return new EasTasksStore$EasTasksFolder(tasksStore, serverId, name, folderType);
    }
}
